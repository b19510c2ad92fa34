package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The one-byte content type of a record: change_cipher_spec (20),
 * alert (21), handshake (22) or application_data (23).
 */
class ContentType implements Streamable {
	static final String[] names = {"change_cipher_spec", "alert",
		"handshake", "application_data"};

	public int type;

	public ContentType() { }

	public ContentType(int type) { this.type = type; }

	public void output(OutputStream stream) throws IOException {
		stream.write(type);
	}

	public void input(InputStream stream) throws IOException {
		type = Utils.inputByte(stream) & 0xFF;
	}

	public int length() { return 1; }

	public String toString() {
		return (type >= 20 && type <= 23 ? names[type-20] : "") + "(" + type + ")";
	}
}
