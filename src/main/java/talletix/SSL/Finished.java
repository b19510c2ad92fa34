package talletix.SSL;

import talletix.MessageDigest;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The finished message: the MD5 and SHA hashes of the handshake, as
 * computed by SSLState.finishHandshake for the side that sends it.
 */
class Finished extends HandshakeMessage {
	/** Sender constants of the client ("CLNT") and the server ("SRVR") */
	static byte[] client = {0x43, 0x4C, 0x4E, 0x54};
	static byte[] server = {0x53, 0x52, 0x56, 0x52};

	SSLState state;
	boolean fromClient;

	/**
	 * @param client whether the client is the side sending the message
	 */
	public Finished(SSLState state, boolean client) {
		this.state = state;
		fromClient = client;
	}

	byte[] md5Hash() {
		return fromClient ? state.md5HashClient : state.md5HashServer;
	}

	byte[] shaHash() {
		return fromClient ? state.shaHashClient : state.shaHashServer;
	}

	public void output(OutputStream o) throws IOException {
		Utils.output24bit(length()-3, o);
		o.write(md5Hash());
		o.write(shaHash());
	}

	/**
	 * Reads the peer's hashes; a mismatch is a fatal handshake_failure.
	 */
	public void input(InputStream in) throws IOException {
		Utils.input24bit(in);
		byte[] md5b = new byte[16];
		byte[] shab = new byte[20];
		Utils.inputByteArray(md5b, in);
		Utils.inputByteArray(shab, in);
		if (!MessageDigest.isEqual(md5b, md5Hash()) ||
		    !MessageDigest.isEqual(shab, shaHash())) {
			state.socket.sendAlert(2, 40);
			state.socket.abort();
			throw new IOException("Finished message does not match");
		}
	}

	public int length() { return 3 + 16 + 20; }

	public String toString() {
		return "md5Hash = " + Utils.toHexString(md5Hash()) +
			", shaHash = " + Utils.toHexString(shaHash());
	}
}
