package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A handshake record of the SSL/TLS protocol. It decodes handshake
 * messages into specific types of message structure instances.
 *
 */
class Handshake implements Streamable {
	HandshakeType msgType;
	HandshakeMessage body;
	byte[] bodyBytes;
	SSLState state;

	public Handshake (SSLState state) {
		msgType = new HandshakeType();
		this.state = state;
		bodyBytes = new byte[0];
	}

	/**
	 * Build a handshake message
	 * @param type - the type of the handshake message
	 * @param body - the body of the handshake message
	 * @param state - the state of the connection
	 */
	public Handshake (int type, HandshakeMessage body, SSLState state) {
		msgType = new HandshakeType(type);
		this.body = body;
		this.state = state;
		bodyBytes = new byte[0];
	}

	/**
	 * Output the message into a stream
	 */
	public void output (OutputStream stream) throws IOException {
		msgType.output(stream);
		// output the raw body bytes if present, otherwise the body
		if (bodyBytes.length != 0) {
			Utils.output24bit(bodyBytes.length, stream);
			stream.write(bodyBytes);
		} else
			body.output(stream);
	}

	/**
	 * Input a handshake message
	 */
	public void input (InputStream stream) throws IOException {
		msgType.input(stream);
		// read a 24-bit length followed by the body, then rebuild both
		// into a stream for the body parser
		int n = Utils.input24bit(stream);
		bodyBytes = new byte[n];
		Utils.inputByteArray(bodyBytes,stream);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Utils.output24bit(n,bos);
		bos.write(bodyBytes);
		ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
		// make a body as instance of the correct object
		switch (msgType.type) {
			case 0:
			body = new HelloRequest();
			break;
			case 1:
			body = new ClientHello();
			break;
			case 2:
			body = new ServerHello();
			break;
			case 11:
			body = new SSLCertificate(state);
			break;
			case 12:
			body = new ServerKeyExchange(state.rng, false, state);
			break;
			case 13:
			body = new CertificateRequest();
			break;
			case 14:
			body = new ServerHelloDone();
			break;
			case 15:
			body = new CertificateVerify(state);
			break;
			case 16:
			if (state.skx != null)
				body = new ClientKeyExchange(state.skx, state);
			else
				body = new ClientKeyExchange(state.serverCert, state);
			break;
			case 20:
			body = new Finished (state, !state.client);
			break;
			default:
			// fatal alert, unexpected message
			state.socket.sendAlert(2, 10);
			state.socket.abort();
			throw new IOException ("Unknown handshake type "+msgType.type);
		}
		body.input (bais);
	}

	public int length () { return msgType.length()+body.length(); }

	public String toString() {
		if (body != null)
			return new StringBuffer("Type ").append(msgType.toString()).
			       append(", body= ").append(body.toString()).toString();
		else return new StringBuffer("Type ").append(msgType.toString()).
			    toString();
	}
}
