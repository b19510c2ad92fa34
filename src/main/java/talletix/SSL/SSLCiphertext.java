package talletix.SSL;

import talletix.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A structure to store the output of the cipher and possibly a location
 * to put the input to the cipher before the data is decoded. This structure
 * comprises a ContentType, a ProtocolVersion and a GenericCipher.
 *
 */

class SSLCiphertext implements Streamable {
	public ContentType type;
	public ProtocolVersion version;
	public GenericCipher fragment;
	public SSLState state;

	public SSLCiphertext (SSLState state) {
		this.state = state;
		type = new ContentType();
		version = new ProtocolVersion();
	}

	public SSLCiphertext(SSLCompressed comp, SSLState state) {
		this.state = state;
		type = comp.type;
		version = comp.version;
		fragment = new GenericCipher(type, comp.fragment, state);
	}

	public SSLCiphertext(SSLPlaintext record, SSLState state) {
		this (new SSLCompressed(record), state);
	}

	public void output (OutputStream stream) throws IOException {
		type.output(stream);
		version.output(stream);
		fragment.output(stream);
	}

	public void input (InputStream stream) throws IOException {
		type.input(stream);
		version.input(stream);
		fragment = new GenericCipher(type,
					     state);
		fragment.input(stream);
	}

	public int length() {
		return type.length()+version.length()+
		       fragment.length();
	}

	public String toString() {
		return new StringBuffer("Type ").append(type.toString()).
		       append(", version ").append(version.toString()).
		       append(", contents= ").
		       append(new String(fragment.content)).toString();
	}

}
