/*
 * Stand-in for the local socket server that the daemon and the exit window connect to.
 * It is not the real server: it binds the same Unix domain socket, prints every frame that a
 * client sends (decrypted), and sends each line typed on its standard input to every client.
 *
 * Run with the built jar on the class path:
 *   java -cp target/nixrobot-1.0.0-jar-with-dependencies.jar stubs/SocketServer.java
 */
import com.zallaren.util.AppConstants;
import com.zallaren.util.StringUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class SocketServer {

	private static final List<DataOutputStream> clients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		File socketFile = new File(StringUtil.decrypt(StringUtil.decode(AppConstants.SOCKET_PATH)));
		socketFile.delete();
		AFUNIXServerSocket server = AFUNIXServerSocket.newInstance();
		server.bind(AFUNIXSocketAddress.of(socketFile));
		socketFile.setWritable(true, false);
		System.out.println("listening; type a line to send it to every client");

		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					AFUNIXSocket client = server.accept();
					DataOutputStream out = new DataOutputStream(client.getOutputStream());
					clients.add(out);
					System.out.println("client connected (" + clients.size() + ")");
					new Thread(() -> read(client, out)).start();
				} catch (IOException e) {
					System.out.println("accept failed: " + e);
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			for (DataOutputStream out : clients) {
				try {
					out.writeUTF(StringUtil.encrypt(line));
					out.flush();
				} catch (IOException e) {
					clients.remove(out);
				}
			}
		}
		server.close();
		System.exit(0);
	}

	private static void read(AFUNIXSocket client, DataOutputStream out) {
		try (DataInputStream din = new DataInputStream(client.getInputStream())) {
			while (true) {
				System.out.println("received: " + StringUtil.decrypt(din.readUTF()));
			}
		} catch (IOException e) {
			clients.remove(out);
			System.out.println("client gone");
		}
	}
}
