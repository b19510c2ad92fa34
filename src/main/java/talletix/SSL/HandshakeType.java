package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The one-byte type of a handshake message.
 */
class HandshakeType implements Streamable {
	static final String[] names = {"hello_request", "client_hello",
		"server_hello", "", "", "", "", "", "", "", "", "certificate",
		"server_key_exchange", "certificate_request", "server_hello_done",
		"certificate_verify", "client_key_exchange", "", "", "", "finished"};

	public int type;

	public HandshakeType() { }

	public HandshakeType(int type) { this.type = type; }

	public void output(OutputStream stream) throws IOException {
		stream.write(type);
	}

	public void input(InputStream stream) throws IOException {
		type = Utils.inputByte(stream) & 0xFF;
	}

	public int length() { return 1; }

	public String toString() {
		return (type < names.length ? names[type] : "") + "(" + type + ")";
	}
}
