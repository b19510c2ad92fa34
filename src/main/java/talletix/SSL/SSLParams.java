package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.X500Name;

import java.util.Hashtable;

/**
 * An SSLParams class defining various properties of an SSL/TLS negotiation,
 * such as the use of V2Hellos and the cipher suites to use.
 *
 */

public class SSLParams {
	/** NULL cipher with none encoding, used for testing */
	public static final short SSL_NULL_WITH_NULL_NULL                = 0x00;
	/** NULL cipher with MD5 message digest */
	public static final short SSL_RSA_WITH_NULL_MD5                  = 0x01;
	/** NULL cipher with SHA message digest */
	public static final short SSL_RSA_WITH_NULL_SHA                  = 0x02;
	/** RC4 cipher with RSA key exch and MD5 message digest,
	 * 40-bit key (export) */
	public static final short SSL_RSA_EXPORT_WITH_RC4_40_MD5         = 0x03;
	/** RC4 cipher with RSA key exch and MD5 message digest,
	 * 128-bit key */
	public static final short SSL_RSA_WITH_RC4_128_MD5               = 0x04;
	/** RC4 cipher with RSA key exch and SHA message digest,
	 * 128-bit key */
	public static final short SSL_RSA_WITH_RC4_128_SHA               = 0x05;
	/** DES cipher with RSA key exch and SHA message digest,
	 * 40-bit key (export) */
	public static final short SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA    = 0x08;
	/** DES cipher with RSA key exch and SHA message digest,
	 * 56-bit key */
	public static final short SSL_RSA_WITH_DES_CBC_SHA               = 0x09;
	/** 3DES cipher with RSA key exch and SHA message digest,
	 * 168-bit key */
	public static final short SSL_RSA_WITH_3DES_EDE_CBC_SHA          = 0x0A;
	// Cipher suites with anonymous Diffie-Hellman key exchange
	public static final short SSL_DH_anon_EXPORT_WITH_RC4_40_MD5     = 0x17;
	public static final short SSL_DH_anon_WITH_RC4_128_MD5           = 0x18;
	public static final short SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA = 0x19;
	public static final short SSL_DH_anon_WITH_DES_CBC_SHA           = 0x1a;
	public static final short SSL_DH_anon_WITH_3DES_EDE_CBC_SHA      = 0x1b;

	/** Debugging */
	protected boolean debug = false;
	/** Use an SSL V2 hello message? */
	protected boolean useV2Hello = true;
	/** Request a client certificate */
	protected boolean requestClientCert = false;
	/** Cipher suites to use */
	protected short[] clientCipherSuites =
	 {SSL_DH_anon_WITH_3DES_EDE_CBC_SHA, SSL_DH_anon_WITH_DES_CBC_SHA,
	 	SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA};
	protected short[] serverCipherSuites =
	 {SSL_DH_anon_WITH_DES_CBC_SHA, SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA,
	  	SSL_DH_anon_WITH_3DES_EDE_CBC_SHA};
	/** Server certificate and private key */
	protected SSLCertificate serverCert;
	/** User certificate and private key */
	protected SSLCertificate clientCert;

	/** Fingerprints of the trusted root CAs */
	protected byte[][] rootCAfingerprints = {{(byte) 0x11, (byte) 0x56,
						  (byte) 0x32, (byte) 0xb0,
						  (byte) 0xc4, (byte) 0x27,
						  (byte) 0x39, (byte) 0x45,
						  (byte) 0x8d, (byte) 0x5c,
						  (byte) 0xf4, (byte) 0x41,
						  (byte) 0x89, (byte) 0x5f,
						  (byte) 0x1c, (byte) 0x72},
						 {(byte) 0xb8, (byte) 0x9c,
						  (byte) 0x29, (byte) 0x0f,
						  (byte) 0x5b, (byte) 0xf9,
						  (byte) 0xf6, (byte) 0x76,
						  (byte) 0xa7, (byte) 0x49,
						  (byte) 0x1b, (byte) 0x1c,
						  (byte) 0x11, (byte) 0x8a,
						  (byte) 0xdd, (byte) 0xe5}};
	/** A list of trusted CAs for client authentication */
	protected X500Name[] clientRootCAs;

	/** A hashtable storing current resumable sessions */
	protected Hashtable sessionCache;

	/** Allow resumable sessions */
	protected boolean resumableSessions;

	/** The session parameters for the current client session */
	protected SessionParams sessionParams;

	/** The RNG in use for the session */
	protected RandomBitsSource rng;

	/**
	 * Turn on or off debugging
	 */
	public void setDebug(boolean b) { debug = b; }
	public boolean getDebug() { return debug; }

	/**
	 * Set and get the server certificate private key combination
	 */

	public void setServerCert (SSLCertificate serverCert) {
		this.serverCert = serverCert;
	}

	public SSLCertificate getServerCert () { return serverCert; }

	/**
	 * Set and get the client certificate private key combination
	 */

	public void setClientCert (SSLCertificate clientCert) {
		this.clientCert = clientCert;
	}
	public SSLCertificate getClientCert () { return clientCert; }

	/**
	 * Set and get the cipher suites used by the client
	 */

	public void setClientCipherSuites(short[] clientCipherSuites) {
		this.clientCipherSuites = clientCipherSuites;
	}
	public short[] getClientCipherSuites() {
		return clientCipherSuites;
	}

	/**
	 * Set and get the cipher suites to be used by the server
	 */

	public void setServerCipherSuites(short[] serverCipherSuites) {
		this.serverCipherSuites = serverCipherSuites;
	}
	public short[] getServerCipherSuites() {
		return serverCipherSuites;
	}

	/**
	 * Set whether to use SSL2 hellos in version negotiation
	 */

	public void setUseV2Hello(boolean useV2Hello) {
		this.useV2Hello = useV2Hello;
	}
	public boolean getUseV2Hello () { return useV2Hello; }

	/**
	 * Set whether to request a client certificate
	 */

	public void setRequestClientCert (boolean requestClientCert) {
		this.requestClientCert = requestClientCert;
	}

	public boolean getRequestClientCert () {
		return requestClientCert;
	}

	/**
	 * Set the array of <code>rootCAfingerprints</code> to check against.
	 * A valid certificate chain must end up at one of these roots.
	 */

	public void setRootCAFingerprints (byte[][] rootCAfingerprints) {
		this.rootCAfingerprints = rootCAfingerprints;
	}

	/**
	 * Get the array of <code>rootCAfingerprints</code> to check against.
	 * A valid certificate chain must end up at one of these roots.
	 */

	public byte[][] getRootCAFingerprints () {
		return rootCAfingerprints;
	}

	/**
	 * Set the array of trusted CA names for client authentication.
	 */

	public void setClientRootCAs (X500Name[] clientRootCAs) {
		this.clientRootCAs = clientRootCAs;
	}

	/**
	 * Get the array of trusted CA names for client authentication.
	 */

	public X500Name[] getClientRootCAs () {
		return clientRootCAs;
	}

	/**
	 * Set the hashtable for storing any sessions
	 */

	public void setSessionCache (Hashtable sessionCache) {
		this.sessionCache = sessionCache;
	}

	/**
	 * Get the hashtable for storing any sessions
	 * @return the hashtable storing the sessions
	 */

	public Hashtable getSessionCache () {
		return sessionCache;
	}

	/**
	 * Set whether the session is resumable
	 */

	public void setResumableSessions (boolean resumableSessions) {
		this.resumableSessions = resumableSessions;
	}

	public boolean getResumableSessions () {
		return resumableSessions;
	}

	/**
	 * Set the parameters of the current session
	 */

	public void setSessionParams (SessionParams sessionParams) {
		this.sessionParams = sessionParams;
		// restrict the client to the session's cipher suite
		clientCipherSuites = new short[1];
		clientCipherSuites[0] = sessionParams.cipherSuite;
	}

	/**
	 * Get the parameters of the current session
	 * @return sessionParams parameters of the current session
	 */
	public SessionParams getSessionParams () {
		return sessionParams;
	}

	/**
	 * Set the random number generator for the SSL negotiation
	 */

	public void setRNG (RandomBitsSource rng) {
		this.rng = rng;
	}

	/**
	 * Get the random number generator for the SSL negotiation
	 */

	public RandomBitsSource getRNG () {
		return rng;
	}
}
