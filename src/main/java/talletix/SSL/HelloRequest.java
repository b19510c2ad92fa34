package talletix.SSL;

import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A HelloRequest structure is a HandshakeMessage encoding the hello_request
 * message.
 *
 */
class HelloRequest extends HandshakeMessage {
	public HelloRequest () { }
	public void output (OutputStream stream) throws IOException {
		Utils.output24bit(0,stream);
	}
	public void input (InputStream stream) throws IOException {
		Utils.input24bit(stream);
	}
	public int length() { return 3; }
}
