/*
 * A stand-in for a network printer, to try NetworkService and BXLNetwork without one; it is not
 * part of the library. It answers BXLNetwork's search (UDP) with its inactivity time, takes TCP
 * connections on the given port and prints, in hex, each block that it receives.
 *
 *     java stubs/NetworkPrinter.java <tcp port> <inactivity time in seconds> [search port, 9101]
 */
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkPrinter {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		byte[] inactivityTime = args[1].getBytes();
		int searchPort = (args.length > 2) ? Integer.parseInt(args[2]) : 9101;
		DatagramSocket search = new DatagramSocket(searchPort);
		ServerSocket server = new ServerSocket(port);

		new Thread(() -> {
			try {
				while (true) {
					DatagramPacket request = new DatagramPacket(new byte[16], 16);
					search.receive(request);
					search.send(new DatagramPacket(inactivityTime, inactivityTime.length, request.getSocketAddress()));
					say("search from " + request.getAddress().getHostAddress());
				}
			} catch (Exception e) {
				say("search stopped: " + e);
			}
		}).start();

		say("printer on port " + port + ", search port " + searchPort + ", inactivity time " + args[1]);
		while (true) {
			Socket client = server.accept();
			say("connected " + client.getRemoteSocketAddress());
			new Thread(() -> {
				try (InputStream in = client.getInputStream()) {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; ) {
						StringBuilder hex = new StringBuilder("received");
						for (int i = 0; i < n; i++) {
							hex.append(String.format(" %02X", buffer[i]));
						}
						say(hex.toString());
					}
				} catch (Exception e) {
					say("connection failed: " + e);
				}
				say("disconnected");
			}).start();
		}
	}

	private static synchronized void say(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
