package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A one-byte type code of the protocol, shown by its name.
 */
abstract class ByteType implements Streamable {
	public int type;

	/** The names of the codes from the first one on */
	abstract String[] names();

	abstract int first();

	public void output(OutputStream stream) throws IOException {
		stream.write(type);
	}

	public void input(InputStream stream) throws IOException {
		type = Utils.inputByte(stream) & 0xFF;
	}

	public int length() { return 1; }

	public String toString() {
		int i = type - first();
		return (i >= 0 && i < names().length ? names()[i] : "") + "(" + type + ")";
	}
}
