package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The change_cipher_spec message: the single byte 1.
 */
class ChangeCipherSpec implements Streamable {
	public void output(OutputStream stream) throws IOException {
		stream.write(1);
	}

	public void input(InputStream stream) throws IOException {
		Utils.inputByte(stream);
	}

	public int length() { return 1; }
}
