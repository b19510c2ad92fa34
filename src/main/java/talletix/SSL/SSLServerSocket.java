package talletix.SSL;

import talletix.MD5RandomBitsSource;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * A class that provides an accept() for the SSL/TLS protocol to block
 * and wait for connections from clients.
 *
 */

public class SSLServerSocket extends ServerSocket {

	ServerSocket ssocket;
	SSLParams params;
	MD5RandomBitsSource rng;

	public SSLServerSocket(int port) throws IOException {
		this(port, new SSLParams());
	}

	public SSLServerSocket(int port, SSLParams params) throws IOException {
		super (port);
		this.params = params;
		// use a freshly seeded MD5 random source
		rng = new MD5RandomBitsSource();
		rng.seed();
		this.params.setRNG(rng);
		if (this.params.resumableSessions)
			this.params.sessionCache = new Hashtable();
	}

	public SSLServerSocket(int port, int backlog) throws IOException {
		this(port, backlog, new SSLParams());

	}
	public SSLServerSocket(int port, int backlog, SSLParams params)
					throws IOException {
		super (port, backlog);
		this.params = params;
		// use a freshly seeded MD5 random source
		rng = new MD5RandomBitsSource();
		rng.seed();
		this.params.setRNG(rng);
		if (this.params.resumableSessions)
			this.params.sessionCache = new Hashtable();
	}

	/**
	 * This method actually performs the handshake with the client
	 */
	public Socket accept() throws IOException {
		SSLSocket socket = (SSLSocket) acceptNoHandshake();
		socket.performAcceptHandshake();
		return socket;
	}

	/**
	 * This method just uses ServerSocket.implAccept to set up the socket,
	 * without performing a handshake with the other party.
	 */
	public Socket acceptNoHandshake() throws IOException {
		Socket s = new SSLSocket(params);
		implAccept(s);
		if (SSLState.debug)
			SSLState.println ("Connection from "+
				s.getInetAddress().getHostName());
		return s;
	}
}
