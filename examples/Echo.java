import talletix.SSL.SSLServerSocket;
import talletix.SSL.SSLSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Echo over SSL 3.0 with default parameters.
 *   server PORT            echoes each line back, one connection at a time
 *   client HOST PORT TEXT  sends TEXT and prints the answer and the cipher suite
 */
public class Echo {
	public static void main(String[] args) throws Exception {
		if (args[0].equals("server")) {
			SSLServerSocket server = new SSLServerSocket(Integer.parseInt(args[1]));
			for (;;) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					OutputStream out = s.getOutputStream();
					String line;
					while ((line = in.readLine()) != null)
						out.write((line + "\n").getBytes());
				} catch (IOException e) {
					System.out.println("connection failed: " + e);
				}
			}
		}
		SSLSocket s = new SSLSocket(args[1], Integer.parseInt(args[2]));
		s.getOutputStream().write((args[3] + "\n").getBytes());
		System.out.println(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		System.out.println("cipher suite: 0x" + Integer.toHexString(s.getSessionParams().cipherSuite));
		s.close();
	}
}
