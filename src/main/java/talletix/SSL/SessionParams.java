package talletix.SSL;

/**
 * What a session keeps for resumption: its ID, the peer's certificate,
 * the cipher suite and the master secret.
 */
public class SessionParams {
	public SessionID sessionID;
	public SSLCertificate peerCertificate;
	public short cipherSuite;
	public byte[] masterSecret;

	public String toString() {
		return "sessionID = " + sessionID + ", cipherSuite = " +
			Integer.toString(cipherSuite & 0xffff, 16) +
			", peerCertificate = " + peerCertificate;
	}
}
