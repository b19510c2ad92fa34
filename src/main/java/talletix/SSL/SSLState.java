/*
 * Holds the per-connection state of one SSL handshake and its record layer, and derives the keys.
 * The handshake fills in the randoms and the pre-master secret. computeMasterSecret turns these
 * into the master secret. computeSecrets expands that into MAC secrets, cipher keys and IVs for
 * each direction. enableReadCipher and enableWriteCipher then bind the right cipher, key, IV and
 * MAC secret for this side into the read and write slots. finishHandshake derives the Finished
 * hashes for both sides from clones of the running handshake digests. Session parameters can be
 * exported to a SessionParams, restored from one, and kept in a Hashtable keyed by SessionID.
 */
package talletix.SSL;

import talletix.CipherCBC;
import talletix.CipherException;
import talletix.Key;
import talletix.MD5;
import talletix.RandomBitsSource;
import talletix.SHA;
import talletix.SimpleRandomBitsSource;
import talletix.SymmetricCipher;
import talletix.Utils;

import java.util.Hashtable;

class SSLState {
    
    public SSLSocket    socket; 			// the socket to which this state belongs 
    public SSLParams    params; 			// user-specified parameters for the SSLSocket   
    public boolean      client;             // are we running the client side of the protocol?

    // general state   
    public boolean      handshakeInProgress;
    public boolean      finishedReceived;   // have we received the Finished message from the other side?
    public long          inSeqNum, outSeqNum;
    public int          compressionMethod;

    // session data
    public CipherSpec   currentCS;
    public SessionID    sessionID;
    public Hashtable    sessionCache;       // taken from the params only on the server side; the client
                                            // side just stores session params

    // secrets
    public byte[]       masterSecret;       // 48 bytes
    /**
     * Zero-length arrays until computeSecrets replaces them with slices of the key block.
     */
    public byte[]       clientMACsecret;
    public byte[]       serverMACsecret;
    public byte[]       clientKey;
    public byte[]       serverKey;
    /**
     * The constructor leaves both IVs null; only computeSecrets allocates them.
     */
    public byte[]       clientIV;
    public byte[]       serverIV;

    // cipher state for writing and reading
    public SymmetricCipher readCipher;
    public SymmetricCipher writeCipher;
    /**
     * These hold the same arrays as the client or server MAC secret, not copies. When
     * computeSecrets reassigns those fields, these keep the old arrays until the matching enable
     * method runs again.
     */
    public byte[]          readMACsecret;
    public byte[]          writeMACsecret;
    public int             readMACalg;
    public int             writeMACalg;

    // data exchanged during handshake 
    public Random          serverRandom;
    public Random          clientRandom;
    public ServerKeyExchange    skx;
    public SSLCertificate       serverCert;
    public SSLCertificate       clientCert;
    /**
     * computeMasterSecret overwrites this with zeros once the master secret has been derived.
     */
    public byte[]          preMasterSecret;

    public RandomBitsSource rng;
    /**
     * Static, so every SSLState shares it; each setParams call overwrites it with that SSLParams'
     * debug flag.
     */
    public static boolean debug;
    
    // fields for the computation of the Finished message   
    public MD5             md5Handshake;
    public SHA             shaHandshake;


    /**
     * Set by finishHandshake: the MD5 and SHA parts of the Finished hash for the client and for
     * the server, so a side has both its own and its peer's.
     */
    public byte[] md5HashClient;
    public byte[] shaHashClient;
    public byte[] md5HashServer;
    public byte[] shaHashServer;
    
    public SSLState(SSLSocket socket, boolean client)
    {
        this(socket, client, new SSLParams());
    }
    
    public SSLState(SSLSocket socket, boolean client, SSLParams params)
    {
        this.socket = socket;
        this.client = client;

        finishedReceived = false;
        handshakeInProgress = false;
        outSeqNum = 0;
        inSeqNum  = 0;

        // A default CipherSpec with zero-length keys lets both cipher slots be bound at once. The
        // slots stay on this spec even if setParams below loads a resumed session's spec, until
        // the enable methods are called again.
        currentCS = new CipherSpec();
        byte[] empty = new byte[0];
        clientMACsecret = empty;
        serverMACsecret = empty;
        clientKey = empty;
        serverKey = empty;
        enableReadCipher();
        enableWriteCipher();
        setParams(params);

        // Checked after setParams, so a generator supplied in params takes priority. Only this
        // side's Random is created here; the peer's is not set by the constructor.
        if (rng == null)
            rng = new SimpleRandomBitsSource();
        if (client) 
            clientRandom = new Random(rng);
        else
            serverRandom = new Random(rng);
        
        md5Handshake = new MD5();
        shaHandshake = new SHA(); 
    }

    /**
     * Copies only the settings for this side: the client takes its own certificate and any saved
     * session to resume, and the server takes its certificate and the shared session cache. A null
     * rng, sessionParams or sessionCache leaves the current value in place, but the certificate
     * field is overwritten even with null.
     */
    public void setParams(SSLParams params)
    {
        this.params = params;
        SSLState.debug = this.params.debug;
        if (this.params.rng != null) rng = this.params.rng;
        if (client)    clientCert = this.params.clientCert;
        else           serverCert = this.params.serverCert;
        if (this.params.sessionParams != null && client)
            setSessionParams(this.params.sessionParams);
        if (this.params.sessionCache != null && !client)
            sessionCache = this.params.sessionCache;
    }

    /**
     * Needs preMasterSecret and both randoms set. Each of three rounds builds a salt of i+1 copies
     * of the letter 'A'+i ('A', 'BB', 'CCC'). SHA hashes the salt, the pre-master secret, then the
     * client random and the server random. MD5 of the pre-master secret plus that SHA digest gives
     * 16 bytes, which fill bytes i*16 to i*16+15 of the 48-byte result.
     */
    public void computeMasterSecret()
    {
	masterSecret = new byte[48];
	for (int i = 0; i < 3; i++) {
	    MD5 md5 = new MD5();
	    SHA sha = new SHA();
	    for (int j = 0; j < i+1; j++)
		sha.update((byte)('A'+i));
	    sha.update(preMasterSecret);
	    sha.update(Utils.toBytes(clientRandom));
	    sha.update(Utils.toBytes(serverRandom));
	    sha.computeCurrent();

	    md5.update(preMasterSecret);
	    md5.update(sha.digestBits);
	    md5.computeCurrent();

	    System.arraycopy(md5.digestBits, 0, masterSecret, i*16, 16);
	}
	// The pre-master secret is wiped in place, so calling this again would derive from zeros.
	Utils.setArray(preMasterSecret, (byte)0);
    }

    /**
     * Expands masterSecret into a key block in 16-byte MD5 rounds. It uses the same salt scheme as
     * computeMasterSecret, but with the server random before the client random. The block is then
     * sliced into MAC secrets, keys and IVs. For export suites the IVs do not come from the block,
     * and the keys are stretched afterwards.
     */
    public void computeSecrets()
    {
	int MACsize                = CipherSpec.hashSize[currentCS.MACalgorithm];
	int keyMaterial            = currentCS.keyMaterial;
	int expandedKeyMaterial    = currentCS.expKeyMaterial;
	int IVsize                 = currentCS.IVsize;
	boolean exportable         = currentCS.isExportable;

	byte[] clientRandomBytes = Utils.toBytes(clientRandom);
	byte[] serverRandomBytes = Utils.toBytes(serverRandom);

	clientMACsecret = new byte[MACsize];
	serverMACsecret = new byte[MACsize];
	clientKey = new byte[keyMaterial];
	serverKey = new byte[keyMaterial];
	clientIV = new byte[IVsize];
	serverIV = new byte[IVsize];
	// Example with MACsize 16, keyMaterial 8 and IVsize 8: a non-export suite needs 2*(16+8+8) =
	// 64 bytes, a buffer of ((64-1)/16+1)*16 = 64 and four rounds. An export suite needs 2*(16+8)
	// = 48 bytes, which rounds to 48 in three rounds. When len is not a multiple of 16, the tail
	// of the last round goes unused.
	int len = 2*(MACsize + keyMaterial + 
                    (exportable ? 0 : IVsize));
	int i,j,k;
	byte[] keyMaterialBytes = 
	    new byte[((len-1) / 16 + 1) * 16];

	for (i = 0; i < keyMaterialBytes.length/16; i++) {
	    MD5 md5 = new MD5();
	    SHA sha = new SHA();
	    for (j = 0; j < i+1; j++) {
		sha.update((byte)('A'+i));
		if (debug) print(String.valueOf((char)('A'+i)));
	    }
	    if (debug) println();
	    sha.update(masterSecret);
	    sha.update(serverRandomBytes);
	    sha.update(clientRandomBytes);
	    sha.computeCurrent();

	    md5.update(masterSecret);
	    md5.update(sha.digestBits);
	    md5.computeCurrent();

	    System.arraycopy(md5.digestBits, 0, keyMaterialBytes, i*16, 16);
	}

	if (debug) println("key block = " + Utils.toHexString(keyMaterialBytes));

	// Block layout: client MAC secret, server MAC secret, client key, server key, then client IV
	// and server IV.
	System.arraycopy(keyMaterialBytes, 0, clientMACsecret, 0, MACsize);
	System.arraycopy(keyMaterialBytes, MACsize, serverMACsecret, 0, MACsize);
	System.arraycopy(keyMaterialBytes, 2*MACsize, clientKey, 0, keyMaterial);
	System.arraycopy(keyMaterialBytes, 2*MACsize+keyMaterial, serverKey, 0, keyMaterial);
	if (!exportable) {
	    System.arraycopy(keyMaterialBytes, 2*(MACsize + keyMaterial), clientIV, 0, IVsize);
	    System.arraycopy(keyMaterialBytes, 2*(MACsize + keyMaterial)+IVsize, serverIV, 0, IVsize);
	}
	else {
	    // Export IVs are MD5 of the randoms, in client-server order for the client and
	    // server-client order for the server, cut to IVsize bytes. So IVsize can't exceed the
	    // 16-byte digest.
	    MD5 md5 = new MD5();
	    md5.update(clientRandomBytes);
	    md5.update(serverRandomBytes);
	    md5.computeCurrent();
	    System.arraycopy(md5.digestBits, 0, clientIV, 0, IVsize);
	    md5 = new MD5();
	    md5.update(serverRandomBytes);
	    md5.update(clientRandomBytes);
	    md5.computeCurrent();
	    System.arraycopy(md5.digestBits, 0, serverIV, 0, IVsize);
	}

	// Export keys are replaced by MD5 of the short key and both randoms, with each side's own
	// random first, cut to expKeyMaterial bytes. That size must not exceed the 16-byte digest, or
	// arraycopy throws.
	if (exportable) {
	    MD5 md5 = new MD5();
	    md5.update(clientKey);
	    md5.update(Utils.toBytes(clientRandom));
	    md5.update(Utils.toBytes(serverRandom));
	    md5.computeCurrent();
	    clientKey = new byte[expandedKeyMaterial];
	    System.arraycopy(md5.digestBits, 0, clientKey, 0,
		    expandedKeyMaterial);
	    md5 = new MD5();
	    md5.update(serverKey);
	    md5.update(Utils.toBytes(serverRandom));
	    md5.update(Utils.toBytes(clientRandom));
	    md5.computeCurrent();
	    serverKey = new byte[expandedKeyMaterial];
	    System.arraycopy(md5.digestBits, 0, serverKey, 0,
		    expandedKeyMaterial);
	}

	if (debug) {
	    println("Client MAC secret = " + Utils.toHexString(clientMACsecret));
	    println("Server MAC secret = " + Utils.toHexString(serverMACsecret));
	    println("Client key = " + Utils.toHexString(clientKey));
	    println("Server key = " + Utils.toHexString(serverKey));
	    println("Client IV = " + Utils.toHexString(clientIV));
	    println("Server IV = " + Utils.toHexString(serverIV));
	}
    }

    /**
     * The client reads what the server writes, so it takes the server's cipher, key, IV and MAC
     * secret, and the server takes the client's. Call this after computeSecrets, since the arrays
     * are read from the fields at call time.
     */
    public void enableReadCipher()
    {
	readCipher = client ? currentCS.serverCipher : currentCS.clientCipher;
	readCipher.setKey(new Key(client ? serverKey : clientKey));
	if (readCipher instanceof CipherCBC)
	    try {
		((CipherCBC)readCipher).setIV(client ? serverIV : clientIV);
	    } catch (CipherException e) {}
	readMACalg = currentCS.MACalgorithm;
	readMACsecret = client ? serverMACsecret : clientMACsecret;
    }

    /**
     * Mirror of enableReadCipher: each side writes with its own cipher, key, IV and MAC secret.
     */
    public void enableWriteCipher()
    {
	writeCipher = client ? currentCS.clientCipher : currentCS.serverCipher;
	writeCipher.setKey(new Key(client ? clientKey : serverKey));
	if (writeCipher instanceof CipherCBC)
	    try {
		((CipherCBC)writeCipher).setIV(client ? clientIV : serverIV);
	    } catch (CipherException e) {}
	writeMACalg = currentCS.MACalgorithm;
	writeMACsecret = client ? clientMACsecret : serverMACsecret;
    }

    // debugging output

    public static void println(String s) {
	if (debug) System.out.println(s);
    }

    /**
     * toString runs before debug is checked, so s must not be null even when output is off.
     */
    public static void println(Object s) {
	println(s.toString());
    }

    public static void print(String s) {
	if (debug) System.out.print(s);
    }

    public static void println() {
	if (debug) System.out.println();
    }

    /**
     * Computes the Finished hashes for both sides with nested passes. The inner hash continues a
     * clone of the running handshake digest with the sender value, the master secret and a 0x36
     * pad. The outer hash covers the master secret, a 0x5c pad and the inner digest. masterSecret
     * must be set, and every handshake message fed to the running digests, beforehand.
     */
    public void finishHandshake() 
    {
	byte[] ipad = new byte[48];
	byte[] opad = new byte[48];
	Utils.setArray(ipad, (byte)0x36);
	Utils.setArray(opad, (byte)0x5c);
	MD5 innerMD5, outerMD5;
	SHA innerSHA, outerSHA;
	
	// Cloning leaves md5Handshake untouched, so the same running state is reused for the server
	// hash below.
	innerMD5 = (MD5)(md5Handshake.clone());
	outerMD5 = new MD5();
	innerMD5.update(Finished.client);
	innerMD5.update(masterSecret);
	innerMD5.update(ipad);
	innerMD5.computeCurrent();
	outerMD5.update(masterSecret);
	outerMD5.update(opad);
	outerMD5.update(innerMD5.digestBits);
	outerMD5.computeCurrent();
	md5HashClient = outerMD5.digestBits;

	innerMD5 = (MD5)(md5Handshake.clone());
	outerMD5 = new MD5();
	innerMD5.update(Finished.server);
	innerMD5.update(masterSecret);
	innerMD5.update(ipad);
	innerMD5.computeCurrent();
	outerMD5.update(masterSecret);
	outerMD5.update(opad);
	outerMD5.update(innerMD5.digestBits);
	outerMD5.computeCurrent();
	md5HashServer = outerMD5.digestBits;

	// The SHA passes use 40-byte pads, where the MD5 passes use 48-byte pads.
	ipad = new byte[40];
	opad = new byte[40];
	Utils.setArray(ipad, (byte)0x36);
	Utils.setArray(opad, (byte)0x5c);

	innerSHA = (SHA)(shaHandshake.clone());
	outerSHA = new SHA();
	innerSHA.update(Finished.client);
	innerSHA.update(masterSecret);
	innerSHA.update(ipad);
	innerSHA.computeCurrent();
	outerSHA.update(masterSecret);
	outerSHA.update(opad);
	outerSHA.update(innerSHA.digestBits);
	outerSHA.computeCurrent();
	shaHashClient = outerSHA.digestBits;

	innerSHA = (SHA)(shaHandshake.clone());
	outerSHA = new SHA();
	innerSHA.update(Finished.server);
	innerSHA.update(masterSecret);
	innerSHA.update(ipad);
	innerSHA.computeCurrent();
	outerSHA.update(masterSecret);
	outerSHA.update(opad);
	outerSHA.update(innerSHA.digestBits);
	outerSHA.computeCurrent();
	shaHashServer = outerSHA.digestBits;
    }

    /**
     * The result holds references to this state's session ID, peer certificate and master secret
     * array, not copies. The peer certificate is the server's on the client and the client's on
     * the server.
     */
    public SessionParams getSessionParams() 
    {
	SessionParams params = new SessionParams();
	
	params.sessionID = sessionID;
	params.peerCertificate = client ? serverCert : clientCert;
	params.cipherSuite = currentCS.cipherSuite;
	params.masterSecret = masterSecret;

	return params;
    }

    /**
     * Also replaces currentCS with a new spec for the saved cipher suite; the read and write slots
     * are not rebound here.
     */
    public void setSessionParams(SessionParams params)
    {
	sessionID = params.sessionID;
	if (client) serverCert = params.peerCertificate;
	else        clientCert = params.peerCertificate;
	currentCS = new CipherSpec(params.cipherSuite);
	masterSecret = params.masterSecret;
    }
	
    /**
     * Creates a private table if none came from params. Hashtable rejects a null key, so sessionID
     * must be set first. An entry under an equal ID is replaced.
     */
    public void cacheSession()
    {
	if (sessionCache == null) sessionCache = new Hashtable();
	sessionCache.put(sessionID, getSessionParams());
	if (debug) println("sessionCache = " + sessionCache);
    }

    public void removeSession() 
    {
	if (sessionCache != null) sessionCache.remove(sessionID);
	if (debug) println("sessionCache = " + sessionCache);
    }
}
