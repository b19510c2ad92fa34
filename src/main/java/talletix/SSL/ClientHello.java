package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSL 3.0 client_hello message. Only the null compression method is
 * offered; bytes after the compression methods are left unread.
 */
class ClientHello extends HandshakeMessage {
	public ProtocolVersion version = new ProtocolVersion();
	public Random random;
	public SessionID sessionID;
	public short[] cipherSuites;
	public byte[] compressionMethods = {0};

	public ClientHello() {
		random = new Random();
		sessionID = new SessionID();
		cipherSuites = new short[0];
	}

	/**
	 * @param sessionID the session to resume, or null to send it empty
	 */
	public ClientHello(short[] cipherSuites, RandomBitsSource rng,
			SessionID sessionID) {
		random = new Random(rng);
		this.sessionID = sessionID == null ? new SessionID() : sessionID;
		this.cipherSuites = cipherSuites;
	}

	public void output(OutputStream o) throws IOException {
		Utils.output24bit(length()-3, o);
		version.output(o);
		random.output(o);
		sessionID.output(o);
		Utils.outputShort((short) (2*cipherSuites.length), o);
		for (int i = 0; i < cipherSuites.length; i++)
			Utils.outputShort(cipherSuites[i], o);
		o.write(compressionMethods.length);
		o.write(compressionMethods);
	}

	public void input(InputStream in) throws IOException {
		Utils.input24bit(in);
		version.input(in);
		random.input(in);
		sessionID.input(in);
		cipherSuites = new short[(Utils.inputShort(in)&0xFFFF)/2];
		for (int i = 0; i < cipherSuites.length; i++)
			cipherSuites[i] = Utils.inputShort(in);
		compressionMethods = new byte[Utils.inputByte(in)&0xFF];
		Utils.inputByteArray(compressionMethods, in);
	}

	public int length() {
		return 3 + version.length() + random.length() + sessionID.length()
			+ 2 + 2*cipherSuites.length + 1 + compressionMethods.length;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("Version = " + version +
			", sessionID = " + sessionID + ", cipherSuites = {");
		for (int i = 0; i < cipherSuites.length; i++)
			sb.append((i > 0 ? ", " : "") +
				Integer.toString(cipherSuites[i] & 0xffff, 16));
		return sb.append("}, random = " + random).toString();
	}
}
