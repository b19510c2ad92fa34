/*
 * Holds a two-byte protocol version, 3.0 unless read otherwise, as two numbers written as single
 * bytes and read back through Utils.inputByte.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The protocol version, two bytes; SSL 3.0 by default.
 */
class ProtocolVersion implements Streamable {
	public int major = 3;
	public int minor = 0;

	public ProtocolVersion() { }

	public void output(OutputStream stream) throws IOException {
		stream.write(major);
		stream.write(minor);
	}

	public void input(InputStream stream) throws IOException {
		// The mask keeps a byte such as 0xFF as 255 rather than -1.
		major = Utils.inputByte(stream) & 0xFF;
		minor = Utils.inputByte(stream) & 0xFF;
	}

	public int length() { return 2; }

	public String toString() { return major + "." + minor; }
}
