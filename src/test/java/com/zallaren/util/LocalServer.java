/*
 * Acts as the server end of the client's Unix domain socket, bound at the path from
 * AppConstants.SOCKET_PATH after it is decoded and decrypted. Construct it to bind, then accept
 * one client; send and receive use that client's streams, and each frame is an encrypted string
 * written with writeUTF.
 */
package com.zallaren.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

/**
 * Test helper: plays the local socket server for the client under test, in the clients' framing.
 */
public class LocalServer implements AutoCloseable {

	private final AFUNIXServerSocket server = AFUNIXServerSocket.newInstance();
	private DataInputStream in;
	private DataOutputStream out;

	public LocalServer() throws IOException {
		File socketFile = new File(StringUtil.decrypt(StringUtil.decode(AppConstants.SOCKET_PATH)));
		// Removes a leftover socket file first, because binding to a path that already exists
		// fails.
		socketFile.delete();
		server.bind(AFUNIXSocketAddress.of(socketFile));
	}

	public void accept(int timeoutMillis) throws IOException {
		server.setSoTimeout(timeoutMillis);
		AFUNIXSocket client = server.accept();
		// Each receive blocks for at most 15 s, then throws.
		client.setSoTimeout(15000);
		in = new DataInputStream(client.getInputStream());
		out = new DataOutputStream(client.getOutputStream());
	}

	public void send(String text) throws IOException {
		out.writeUTF(StringUtil.encrypt(text));
		out.flush();
	}

	public String receive() throws IOException {
		return StringUtil.decrypt(in.readUTF());
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
