/*
 * Connects to a Unix-domain socket whose path comes from AppConstants.SOCKET_PATH after
 * StringUtil.decode and StringUtil.decrypt. A SocketReader thread then reads UTF strings, decrypts
 * them and turns JSON ones into SocketMessage objects for MessageDispatcher. Replies go out
 * through sendDataToServer, which uses the same static socket that run sets. It is synchronized so
 * that concurrent writers do not interleave. run waits 20 seconds before the first attempt and
 * tries at most three times.
 */
package com.zallaren.socket;

import com.zallaren.logging.AsyncLogger;
import com.zallaren.util.AppConstants;
import com.zallaren.util.StringUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class SocketHelper extends Thread {

	public class SocketReader extends Thread {

		protected AFUNIXSocket socket = null;

		public SocketReader(AFUNIXSocket clientSocket) {
			this.socket = clientSocket;
		}

		public void run() {

			DataInputStream din = null;

			try {
				din = new DataInputStream(socket.getInputStream());

				while (true) {
					try {
						Thread.sleep(10);
						// Polls every 10 ms and reads only when bytes are waiting; readUTF expects
						// the two-byte length prefix that writeUTF produces.
						if (din.available() != 0) {
							String str = StringUtil.decrypt(din.readUTF());

							AsyncLogger.logInfo("status=" + str);
							// Empty or non-JSON strings are logged and then skipped.
							if (!StringUtil.isEmpty(str) && StringUtil.isJson(str)) {
								JSONObject input = new JSONObject(str);
								handleInput(input);
							}

						}
					} catch (Exception e) {
						AsyncLogger.logError("Error in EchoThread" + e.getMessage() + e);
					}
				}
			} catch (IOException e) {
				AsyncLogger.logError("Error in EchoThread" + e.getMessage() + e);
			} finally {
				try {
					if (din != null) {
						din.close();
						socket.close();
					}
				} catch (IOException e) {
					AsyncLogger.logError("Error in EchoThread" + e.getMessage() + e);
				}
			}
		}

		public void handleInput(JSONObject input) {
			try {
				// getString throws if messageType, tokenNumber or data is missing; the message is
				// then logged and dropped.
				SocketMessage socketDataModel = new SocketMessage(input.getString("messageType"), input.getString("tokenNumber"),
						input.getString("data"));
				MessageDispatcher.enqueue(socketDataModel);
			} catch (Exception e) {
				AsyncLogger.logError(e);
			}

		}

	}

	static AFUNIXSocket socket;
	public static final File socketFile = new File(StringUtil.decrypt(StringUtil.decode(AppConstants.SOCKET_PATH)));

	public void run() {
		try {
			try {
				Thread.sleep(20000);
				// Each attempt makes sure the socket file exists and is writable, connects, then
				// pauses 3 seconds; the loop stops at the first connected check.
				for (int i = 0; i < 3; i++) {
					try {
						if (!socketFile.exists()) {
							socketFile.createNewFile();
						}

						if (!socketFile.canWrite()) {
							socketFile.setWritable(true);
						}

						socket = AFUNIXSocket.newInstance();
						socket.connect(AFUNIXSocketAddress.of(socketFile));

						AsyncLogger.logInfo("Surelock socket Connected");
					} catch (Exception ex) {
						AsyncLogger.logError(ex);
						AsyncLogger.logInfo("Trying to connect " + (i + 1) + "th time");
					}

					Thread.sleep(3000);
					if (socket.isConnected()) {
						AsyncLogger.logInfo("universal Server connected");
						break;
					}
				}
			} catch (Exception e) {
				AsyncLogger.logError("Cannot connect to socket server", e);
			}

			try {

				SocketReader reader = new SocketReader(socket);
				reader.start();
			} catch (Exception e) {
				AsyncLogger.logError(e);
			}

			// Keeps this thread alive after the reader has started.
			while (true) {
				Thread.sleep(10);
			}
		} catch (Exception e) {

			AsyncLogger.logError("Error in SocketHelper thread" + e.getMessage() + e);
		}

	}

	/**
	 * With no socket set, nothing is written but true is still returned; false comes only from a
	 * failed write.
	 */
	public static synchronized boolean sendDataToServer(SocketMessage socketDataModel) {
		try {

			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				DataOutputStream dout = new DataOutputStream(os);
				// The payload is SocketMessage.toString, the JSON passed through
				// StringUtil.encrypt.
				dout.writeUTF(socketDataModel.toString());
				dout.flush();
				
				AsyncLogger.logInfo("sent data to server");
			}
			return true;
		} catch (Exception e) {
			AsyncLogger.logError("Error in sendDataToServer" + e.getMessage() + e);
		}
		return false;
	}

}
