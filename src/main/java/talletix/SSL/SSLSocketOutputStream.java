/*
 * Splits bytes written to an SSLSocket into chunks of at most 16384 bytes and passes each chunk to
 * the socket's sendData, which sends it as one record.
 */
package talletix.SSL;

import java.io.IOException;
import java.io.OutputStream;

public class SSLSocketOutputStream extends OutputStream {
	protected SSLSocket socket;
	protected final int maxChunk = 16384;

	public SSLSocketOutputStream(SSLSocket socket) {
		this.socket = socket;
	}

	/**
	 * Each single byte goes out as its own one-byte record.
	 */
	public synchronized void write(int b) throws IOException {
		byte bs[] = new byte[1];

		bs[0] = (byte) b;
		socket.sendData(bs);
	}

	public void write(byte bs[], int offset, int len) throws IOException {
		// For example, 40000 bytes are sent as 16384, 16384 and 7232; stepping by maxChunk is fine
		// because only the last chunk is shorter.
		while(len > 0) {
			int sendLen = len < maxChunk ? len : maxChunk;
			socket.sendData(bs, offset, sendLen);
			offset += maxChunk;
			len -= maxChunk;
		}
	}
}
