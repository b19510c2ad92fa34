package talletix.SSL;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input source for the socket for a given content type. These streams are
 * filled as a result of receipt of packets from the peer.
 * ChangeCipherSpecs, alerts, handshakes and application data all have 
 * RecordInputStreams.
 */
class RecordInputStream extends InputStream {

	SSLSocket socket;
	/** The input buffer */
	byte[] buf;
	int count;

	/**
	 * Number of unread bytes left in the buffer
	 */
	int left;

	/**
	 * The content type of the data this stream handles
	 */
	int type;

	/**
	 * Create a record input stream: it has an empty buffer, and no data left
	 * @param socket the socket this stream will read packets from
	 * @param type   the content type of the packets this stream will
	 *               be source to
	 */
	public RecordInputStream(SSLSocket socket, int type) {
		this.socket = socket;
		left = 0;
		count = 0;
		buf = new byte[0];
		this.type = type;
	}

	/**
	 * Read in a series of bytes from the buffer
	 * @param b the destination array for data
	 * @param off the offset to place the data into the array
	 * @param len the maximum number of bytes to read into the array
	 * @return the number of bytes read or -1 if the stream is closed
	 */
	public int read(byte b[], int off, int len) throws IOException {
		// keep reading data till we have something to return
		while (left == 0 && !socket.closed) {
			getData();
			// outside a handshake, drain whatever is already available
			if (!(socket.state.handshakeInProgress)) {
				while (socket.inputAvailable() > 0) getData();
			}
		}
		if (left == 0 && socket.closed) return -1;
	        // just attempt to read as much as is asked for
		if (len > left) len = left;
		System.arraycopy(buf, count, b, off, len);
		count += len;
		left -= len;
		return len;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		if (read(b,0,1) == -1) return -1;
		return b[0]&0xff;
	}

	public void getData() throws IOException {
		// read one record and hand it to the stream for its content type
		SSLPlaintext record = socket.getRecord();
		RecordInputStream ris;
		switch (record.type.type) {
			case 20: 
			ris = socket.ccsStream; break;
			case 21: 
			ris = socket.alertStream; break;
			case 22: 
			ris = socket.handshakeStream; break;
			case 23: 
			ris = socket.dataStream; break;
			default: // fatal alert, unexpected message
				 socket.sendAlert(2, 10);
				 socket.abort();
				 throw new IOException ("Invalid content type "+
						        record.type.type);
		}
		ris.addData(record.fragment);
		// process alerts as soon as they arrive
		if (record.type.type == 21)
			socket.processAlerts();
		// process handshakes arriving outside a handshake in progress
		else if (record.type.type == 22 &&
			 !socket.state.handshakeInProgress)
			socket.processHandshakes();
		else if (record.type.type == 20 &&
			 !socket.state.handshakeInProgress) {
			socket.sendAlert (2, 10);
			socket.abort();
			throw new IOException ("Unexpected change_cipher_spec "+
					       "received");     
		}
		else if (record.type.type == 23 &&
			 !socket.state.finishedReceived) {
			socket.sendAlert (2, 10);
			socket.abort();
			throw new IOException ("Application data received "+
					       "before finished");
		}

	}

	public int available() throws IOException {
		if (!socket.state.handshakeInProgress)
			while (socket.inputAvailable() > 0) getData();
		return left;
	}

	void addData(byte[] data) {
		byte[] tmp = new byte[left+data.length];
		System.arraycopy(buf, count, tmp, 0, left);
		System.arraycopy(data, 0, tmp, left, data.length);
		buf = tmp;
		count = 0;
    		left = buf.length;
	}
}
