package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A plain text structure; it consists of a content type (i.e. 
 * application_data, alerts or handshakes) an SSL/TLS version number and
 * a fragment containing up to 2^14 bytes of data.
 *
 */
class SSLPlaintext implements Streamable {
	public ContentType  type;
	public ProtocolVersion version;
	public byte[] fragment;

	/**
	 * Create a record with default type (data), version and content
	 * @param content - the data inside the record
	 */

	public SSLPlaintext (byte[] content) {
		this (23, content, 0, content.length);
	}

	/**
	 * Create a record with default type (data), version
	 * it takes the data to include as parameters to it
	 * @param content - the data to build the record from
	 * @param offset - offset into the array
	 * @param len - length to copy
	 */

	public SSLPlaintext (byte[] content, int offset, int len) {
		this (23, content, offset, len);
	}

	/**
	 * Create a record with specified type, default version and content
	 * @param content - the data inside the record
	 */

	public SSLPlaintext (int type, byte[] content) {
		this (type, content, 0, content.length);
	}

	/**
	 * Create a record with specified content type, default version and 
	 * content taken from a portion of the source array.
	 * @param type    - the content type
	 * @param content - the data to build the record from
	 * @param offset  - offset into the array
	 * @param len     - length to copy
	 */

	public SSLPlaintext (int type, byte[] content, int offset, int len) {
		this (type, new ProtocolVersion(), content, offset, len);
	}

	/**
	 * Create a record with specified content type, version and content
	 * @param type type of the data
	 * @param version  version of the protocol in use
	 * @param content data to be made into the fragment
	 */

	public SSLPlaintext (int type, ProtocolVersion version, byte[] content) {
		this (type, version, content, 0, content.length);
	}

	/**
	 * Create a record with specified content type and version; copy the
	 * content, offset and length to build the fragment
	 * @param type type of the data
	 * @param version  version of the protocol in use
	 * @param content data to be made into the fragment
	 * @param offset offset into the source array
	 * @param len length to copy from the contents
	 */

	public SSLPlaintext (int type, ProtocolVersion version, byte[] content,
			int offset, int len) {
		this.type = new ContentType(type);
		this.version = version;
		fragment = new byte[len];
		System.arraycopy(content, offset, fragment, 0, len);
	}

	/**
	 * Create a plain text structure version of a
	 * compressed fragment: this is when the compression method is null.
	 * @param comp the compressed version
	 */
	public SSLPlaintext (SSLCompressed comp) {
		type = comp.type;
		version = comp.version;
		fragment = comp.fragment;
	}

	/**
	 * Create a plain text structure version of a ciphertext
	 * structure via its compressed form.
	 * @param comp the ciphertext version
	 */
	public SSLPlaintext (SSLCiphertext comp) {
		this (new SSLCompressed(comp));
	}

	public void output (OutputStream stream) throws IOException {
		type.output(stream);
		version.output(stream);
		Utils.outputShort((short) fragment.length, stream);
		stream.write(fragment);
	}

	public void input (InputStream stream) throws IOException {
		type.input(stream);
		version.input(stream);
		int length = Utils.inputShort(stream);
		if (length > 16384) throw new IOException ("fragment longer "+
							 "than 2^14 bytes");
		fragment = new byte[length];
		Utils.inputByteArray(fragment,stream);
	}

	public int length() {
		return type.length()+version.length()+2+
		       fragment.length;
	}

	public String toString() {
		return new StringBuffer("Type ").append(type.toString()).
		       append(", version ").append(version.toString()).
		       append(", length=").append(fragment.length).
		       append(", contents=\n").
		       append(Utils.toHexString(fragment)).toString();
	}

}
