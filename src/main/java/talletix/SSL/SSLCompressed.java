package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An SSLCompressed structure stores the output of the compression algorithm
 * (or in the case of NULL compression method, the input). It can also be
 * decoded from, or encoded into, a stream.
 *
 */

class SSLCompressed implements Streamable {
	/** Content type */
	public ContentType type;
	/** Protocol version */
	public ProtocolVersion version;
	/** Fragment content */
	public byte[] fragment;

	/**
	 * Build a compressed version of the plaintext structure
	 * @param record the plaintext structure
	 */

	public SSLCompressed(SSLPlaintext record) {
		type = record.type;
		version = record.version;
		fragment = record.fragment;
	}

	/**
	 * Build a compressed version of the ciphertext structure
	 * @param record the ciphertext structure
	 */

	public SSLCompressed(SSLCiphertext record) {
		type = record.type;
		version = record.version;
		fragment = record.fragment.content;
	}

	/**
	 * Output the structure onto a stream
	 */

	public void output (OutputStream stream) throws IOException {
		type.output(stream);
		version.output(stream);
		Utils.outputShort((short) fragment.length, stream);
		stream.write(fragment);
	}

	/**
	 * Input a structure from a stream
	 */

	public void input (InputStream stream) throws IOException {
		type.input(stream);
		version.input(stream);
		int length = Utils.inputShort(stream);
		if (length > 16384+1024) throw new IOException ("fragment longer "+
							 "than 2^14 bytes");
		fragment = new byte[length];
		Utils.inputByteArray(fragment,stream);
	}

	/**
	 * Return structure length
	 */

	public int length() {
		return type.length()+version.length()+2+
		       fragment.length;
	}

	/**
	 * Convert to a String
	 */

	public String toString() {
		return new StringBuffer("Type ").append(type.toString()).
		       append(", version ").append(version.toString()).
		       append(", length=").append(fragment.length).
		       append(", contents= ").append(new String(fragment)).
		       toString();
	}

}
