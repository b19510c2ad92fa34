package talletix.SSL;

import talletix.MyPushbackInputStream;
import talletix.Utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class SSLSocket extends Socket {

	SSLState state;		// The SSL state for this socket
	SSLParams par;		// Parameters for deferral initialization
	PushbackInputStream is;
	OutputStream os;
	boolean closed;
	boolean closeSent;
	RecordInputStream ccsStream, alertStream, handshakeStream, dataStream;

	// Client constructors
		
	public SSLSocket(String host, int port)
		throws UnknownHostException, IOException {
		this(host, port, new SSLParams());
	}

	public SSLSocket(String host, int port, SSLParams par)
		throws UnknownHostException, IOException {
	    super(host, port);
	    if(SSLState.debug) {
		SSLState.println("Connected to " + host + " " + port);
	    }
	    initialize(true, par);
	}

	SSLSocket(SSLParams par)
		throws IOException {
	    this.par = par;
	}

	public void performAcceptHandshake() throws IOException {
	    if(par == null || state != null) {
		throw new IOException("performAcceptHandshake() must be " +
		  "invoked on uninitialized sockets");
	    }
	    initialize(false, par);
	}

	// Common initialization code for client and server setup
	/** Initialize the socket
	  * @param client Perform initialization for the client
	  * @param par SSL configurration parameters
	  * @throws IOException The initialization handshake failed
	*/

	protected void initialize(boolean client, SSLParams par)
		throws IOException {

		// Initialize the record subschannels
		ccsStream = new RecordInputStream(this, 20);
		alertStream = new RecordInputStream(this, 21);
		handshakeStream = new RecordInputStream(this, 22);
		dataStream = new RecordInputStream(this, 23);
		closeSent = false;
		closed = false;

		is = new MyPushbackInputStream(super.getInputStream());
		os = new BufferedOutputStream(super.getOutputStream(), 20480);
		state = new SSLState(this, client, par);

		if(client)
			clientInit();
		else
			serverInit();
	} // initialize()

	/** Initialize an SSL connection to a server. This is a common interface
	  * used for both the first initialization and any subsequent
	  * renegotiations
	  * @throws IOException An error occurred during the handshake
	 */
	protected void clientInit() throws IOException {
	    V2ClientHello v2ClientHello;
	    ClientHello clientHello;
	    ServerHello sh;
	    Handshake handshake;
	    ClientKeyExchange cke;
	    boolean clientCertRequested = false;

	    state.handshakeInProgress = true;
	    state.finishedReceived = false;

	    state.md5Handshake.init();
	    state.shaHandshake.init();

	    // Send client hello
		if(state.params.useV2Hello && state.sessionID == null) {
			v2ClientHello = new V2ClientHello(
				state.params.clientCipherSuites, state.rng,
				state.sessionID, state);
			state.clientRandom = v2ClientHello.getRandom();
			v2ClientHello.output(os);
			os.flush();
			if(SSLState.debug) {
				SSLState.println("V2 client hello sent: " +
					v2ClientHello);
			}
		}
		else {
			clientHello = new ClientHello(
				state.params.clientCipherSuites, state.rng,
				state.sessionID);
			state.clientRandom = clientHello.random;
			sendHandshake(1, clientHello);
			if(SSLState.debug) {
				SSLState.println("V3 client hello sent: " +
					clientHello);
			}
		}

		// Receive server hello

		handshake = getHandshake();
		if(SSLState.debug) {
			SSLState.println("Received " + handshake);
		}
		if(handshake.msgType.type != 2) {
			sendAlert(2, 10);
			abort();
			throw new IOException("Unexpected message");
		}

		// Check the server hello
		sh = (ServerHello) handshake.body;

		state.serverRandom = sh.random;
		if(SSLState.debug) {
			SSLState.println("state.sessionID = " +
			state.sessionID + ", sh.sessionID = " +
			sh.sessionID + ", state.currentCS.cipherSuite = " +
			state.currentCS.cipherSuite + ", sh.cipherSuite = " +
			sh.cipherSuite);
		}
		if(state.sessionID != null && state.sessionID.id.length > 0
			&& state.sessionID.equals(sh.sessionID)
			&& sh.cipherSuite == state.currentCS.cipherSuite) {
			// Session resumed -- process Finished
			if(SSLState.debug) {
				SSLState.println("Resuming session " +
					state.sessionID);
				SSLState.println("Using session params " +
					state.getSessionParams());
			}
			state.currentCS = new CipherSpec(sh.cipherSuite);
			state.computeSecrets();
			// Receive change cipher spec
			getChangeCipherSpec();
			if(SSLState.debug)
				SSLState.println("ChangeCipherSpec received");

			// Receive: Finished
			state.finishHandshake();
			handshake = getHandshake();
			if(SSLState.debug)
				SSLState.println("Received " + handshake);
			if(handshake.msgType.type != 20) {
				sendAlert(2, 10);
				abort();
				throw new IOException("Unexpected message");
			}
			state.finishedReceived = true;

			// Send change cipher spec
			sendChangeCipherSpec();
			if(SSLState.debug) {
				SSLState.println("ChangeCipherSpec sent");
				SSLState.println("cipherSpec = " + state.currentCS);
			}

			// Send: Finished
			state.finishHandshake();
			sendHandshake(20, new Finished(state, true));
			if(SSLState.debug)
				SSLState.println("Finished sent");
		}
		else {
			// Process the server hello
			state.sessionID = sh.sessionID;
			if(!supportedClientCS(sh.cipherSuite)) {
				sendAlert(2, 40);
				abort();
				throw new IOException(
					"Unsupported ciphersuite requested");
			}
			if(SSLState.debug)
				SSLState.println("Using ciphersuite " +
				Integer.toString(sh.cipherSuite, 16));
			state.currentCS = new CipherSpec(sh.cipherSuite);

			// Receive certificate requests, certificates, server key
			// exchange, and server hello done
			for(;;) {
				if(handshake.msgType.type == 14)
					break;
				handshake = getHandshake();
				if(SSLState.debug)
					SSLState.println("Received " + handshake);
				switch(handshake.msgType.type) {
				case 11:
					state.serverCert = (SSLCertificate) handshake.body;
					break;
				case 12:
					if(state.currentCS.keyExchange == 1
						&& state.serverCert == null) {
						// Certificate was not sent first
						sendAlert(2, 40);
						abort();
						throw new IOException(
							"ServerKeyExchange " +
							"received before " +
							"certificate"
							);
					}
					state.skx = (ServerKeyExchange) handshake.body;
					break;
				case 13:
					clientCertRequested = true;
					break;
				case 14:
					break;
				default:
					sendAlert(2, 10);
					abort();
					throw new IOException("Unexpected message");
				}
			}

			if(state.currentCS.keyExchange == 1
				&& state.serverCert == null) {
				// Server didn't send a certificate
				sendAlert(2, 40);
				abort();
				throw new IOException("No certificate was received");
			}

			// Send client certificate if requested
			if(clientCertRequested) {
				if(state.clientCert == null) {
					// Send "nc"
					sendAlert(1, 41);
				}
				else {
					// Send client certificate
					sendHandshake(11, state.clientCert);
				}
			}

			// Send client key exchange
			if(state.serverCert != null) {
				cke = new ClientKeyExchange(state.serverCert,
						state.rng, state);
			}
			else if(state.skx != null) {
				cke = new ClientKeyExchange(state.skx,
						state.rng, state);
			}
			else {
				sendAlert(2, 40);
				abort();
				throw new IOException(
				"Handshake failure: no certificate or " +
				"server key exchange received");
			}
			sendHandshake(16, cke);
			if(SSLState.debug)
				SSLState.println("ClientKeyExchange sent: " + cke);

			// Set the pre-master secret
			state.preMasterSecret = cke.preMasterSecret();
			cke.erasePMS();
			state.computeMasterSecret();

			// Send certificate verify, if a client certificate was sent
			if(clientCertRequested && state.clientCert != null) {
				sendHandshake(15, new CertificateVerify(state));
			}

			// Compute secrets
			state.computeSecrets();

			// Send change cipher spec
			sendChangeCipherSpec();
			if(SSLState.debug)
				SSLState.println("ChangeCipherSpec sent");

			// Send: Finished
			state.finishHandshake();
			sendHandshake(20, new Finished(state, true));
			if(SSLState.debug)
				SSLState.println("Finished sent");

			// Receive change cipher spec
			getChangeCipherSpec();
			if(SSLState.debug)
				SSLState.println("ChangeCipherSpec received");
			if(SSLState.debug)
				SSLState.println("cipherSpec = " + state.currentCS);

			// Receive: Finished
			state.finishHandshake();
			handshake = getHandshake();
			if(SSLState.debug)
				SSLState.println("Received " + handshake);
			if(handshake.msgType.type != 20) {
				sendAlert(2, 10);
				abort();
				throw new IOException("Unexpected message");
			}

			state.finishedReceived = true;
		}

		state.handshakeInProgress = false;
		state.md5Handshake.init();
		state.shaHandshake.init();
	}

	/** Initialize an SSL connection from a client. This is a common interface
	  * used for both the first initialization and any subsequent
	  * renegotiations
	  * @throws IOException An error occurred during the handshake
	 */
	protected void serverInit() throws IOException {
	    ClientHello ch;
	    V2ClientHello v2ClientHello;
	    Handshake handshake;

	    state.handshakeInProgress = true;
	    state.finishedReceived = false;

	    state.md5Handshake.init();
	    state.shaHandshake.init();

	    if(useV2Hello()) {
		// Client used SSL2 client hello
		if(SSLState.debug)
			SSLState.println("Client is not using V3 hello");
		v2ClientHello = new V2ClientHello(state);
		v2ClientHello.input(is);
		if(SSLState.debug)
			SSLState.println("Received " + v2ClientHello);
		if(v2ClientHello.version.major != 3) {
			abort();
			throw new IOException("Client does not support " +
				"SSL3");
		}
		state.clientRandom = v2ClientHello.getRandom();
		serverInit2(v2ClientHello.getCipherSuites(), v2ClientHello.getSessionID());
	    }
	    else {
		// This is a V3 client hello
		if(SSLState.debug)
			SSLState.println("Client is using V3 hello");
		handshake = getHandshake();
		if(SSLState.debug)
			SSLState.println("Received " + handshake);
		if(handshake.msgType.type != 1) {
			sendAlert(2, 10);
			abort();
			throw new IOException("Unexpected message");
		}
		ch = (ClientHello) handshake.body;
		state.clientRandom = ch.random;
		serverInit2(ch.cipherSuites, ch.sessionID);
	    }
	}

	void serverInit2(short cipherSuites[], SessionID sessionID) 
		throws IOException {
	    SessionParams sp;
	    ServerHello sh;
	    ServerKeyExchange ske;
	    ClientKeyExchange cke;
	    CertificateRequest certificateRequest;
	    Handshake handshake;
	    boolean resumption = false;

	    state.handshakeInProgress = true;
	    state.finishedReceived = false;

	    // If resumption is enabled, then check the session ID
	    // from the client
	    if(state.params.resumableSessions && state.sessionCache != null) {
		if(SSLState.debug)
			SSLState.println("Checking whether " + sessionID +
			" is in cache");
		if(state.sessionCache.containsKey(sessionID)) {
			if(SSLState.debug)
				SSLState.println("Session in cache");
			sp = (SessionParams) state.sessionCache.get(sessionID);
			if(containsCS(cipherSuites, sp.cipherSuite)) {
				resumption = true;
				if(SSLState.debug) {
					SSLState.println(
					"Using session params " + sp);
				}
				state.setSessionParams(sp);
			}
		}
	    }

	    // Generate the session id
	    if(state.params.resumableSessions && !resumption) {
		state.sessionID = new SessionID(state.rng);
	    }
	    else if(!resumption) {
		state.sessionID = new SessionID();
	    }

	    if(!resumption) {
		// Check that ciphersuite is supported
		int cs_num = serverCipherSuite(cipherSuites);
		if(cs_num == -1) {
			sendAlert(2, 40);
			abort();
			throw new IOException("Unsupported ciphersuites " +
				"requested");
		}
		if(SSLState.debug)
			SSLState.println("Using ciphersuite " +
			Integer.toString(cs_num, 16));

		// Send ServerHello
		sh = new ServerHello((short) cs_num,
			state.sessionID, state.rng);
		state.serverRandom = sh.random;
		state.currentCS = new CipherSpec(sh.cipherSuite);
		sendHandshake(2, sh);
		if(SSLState.debug)
			SSLState.println("Server hello sent");

		// Send certificate or ServerKeyExchange
		if(state.currentCS.keyExchange == 2) {
			ske = new ServerKeyExchange(state.rng, true, state);
			state.skx = ske;
			sendHandshake(12, ske);
			if(SSLState.debug)
				SSLState.println("Server key exchange sent");
		}
		else {
			if(SSLState.debug)
				SSLState.println("serverCert = " +
				state.serverCert);
			sendHandshake(11, state.serverCert);
			if(SSLState.debug)
				SSLState.println("Server certificate sent");
		}

		// Send certificate request?
		if(state.params.requestClientCert &&
			state.currentCS.keyExchange != 2) {
			certificateRequest = new CertificateRequest(
				state.params.clientRootCAs);
			sendHandshake(13, certificateRequest);
		}

		// Send ServerHelloDone
		sendHandshake(14, new ServerHelloDone());
		if(SSLState.debug)
			SSLState.println("ServerHelloDone sent");

		// Receive client certificate (optional) and
		// ClientKeyExchange
		handshake = getHandshake();
		if(SSLState.debug) {
			SSLState.println("Received " + handshake);
		}
		if(handshake.msgType.type == 11
			&& state.params.requestClientCert &&
			state.currentCS.keyExchange != 2) {
			state.clientCert = (SSLCertificate) handshake.body;
			handshake = getHandshake();
			if(SSLState.debug) {
				SSLState.println("Received " + handshake);
			}
			if(handshake.msgType.type != 16) {
				sendAlert(2, 10);
				abort();
				throw new IOException("Unexpected message");
			}
			cke = (ClientKeyExchange) handshake.body;
			// Set the pre-master secret
			state.preMasterSecret = cke.preMasterSecret();
			cke.erasePMS();
			state.computeMasterSecret();

			// Receive certificate verify
			handshake = getHandshake();
			if(SSLState.debug) {
				SSLState.println("Received " + handshake);
			}
			if(handshake.msgType.type != 15) {
				sendAlert(2, 10);
				abort();
				throw new IOException("Unexpected message");
			}
		}
		else {
			// Process the ClientKeyExchange
			if(handshake.msgType.type != 16) {
				sendAlert(2, 10);
				abort();
				throw new IOException("Unexpected message");
			}
			cke = (ClientKeyExchange) handshake.body;
			// Set the pre-master secret
			state.preMasterSecret = cke.preMasterSecret();
			cke.erasePMS();
			state.computeMasterSecret();
		}

		// Compute secrets
		state.computeSecrets();

		// Receive change cipher spec
		getChangeCipherSpec();
		if(SSLState.debug)
			SSLState.println("ChangeCipherSpec received");

		// Receive: Finished
		state.finishHandshake();
		handshake = getHandshake();
		if(SSLState.debug) {
			SSLState.println("Received " + handshake);
		}
		if(handshake.msgType.type != 20) {
			sendAlert(2, 10);
			abort();
			throw new IOException("Unexpected message");
		}

		state.finishedReceived = true;

		// Send change cipher spec
		sendChangeCipherSpec();
		if(SSLState.debug)
			SSLState.println("ChangeCipherSpec sent");

		if(SSLState.debug)
			SSLState.println("cipherSpec = " +
			state.currentCS);

		// Send: Finished
		state.finishHandshake();
		sendHandshake(20, new Finished(state, false));
		if(SSLState.debug)
			SSLState.println("Finished sent");
	    }
	    else {
		// Session is being resumed
		if(SSLState.debug)
			SSLState.println("Resuming session " + state.sessionID);
		// Send server hello
		sh = new ServerHello(state.currentCS.cipherSuite,
				state.sessionID, state.rng);
		state.serverRandom = sh.random;
		sendHandshake(2, sh);
		if(SSLState.debug)
			SSLState.println("Server hello sent");

		// Compute secrets
		state.computeSecrets();

		// Send change cipher spec
		sendChangeCipherSpec();
		if(SSLState.debug)
			SSLState.println("ChangeCipherSpec sent");

		// Send: Finished
		state.finishHandshake();
		sendHandshake(20, new Finished(state, false));
		if(SSLState.debug)
			SSLState.println("Finished sent");

		// Receive change cipher spec
		getChangeCipherSpec();
		if(SSLState.debug) {
			SSLState.println("ChangeCipherSpec received");
			SSLState.println("cipherSpec = " +
				state.currentCS);
		}

		// Receive: Finished
		state.finishHandshake();
		handshake = getHandshake();
		if(SSLState.debug) {
			SSLState.println("Received " + handshake);
		}
		if(handshake.msgType.type != 20) {
			sendAlert(2, 10);
			abort();
			throw new IOException("Unexpected message");
		}

		state.finishedReceived = true;
	    }

	    //Cache this session
	    if(state.params.resumableSessions && !resumption)
		state.cacheSession();

	    state.handshakeInProgress = false;
	    state.md5Handshake.init();
	    state.shaHandshake.init();
	}

	// Send a handshake message.
	/** Send a plaintext handshake message
	  * @throws IOException An error occurred writing to the socket
	*/
	protected void sendHandshake(int msgTypeCode, HandshakeMessage hs)
		throws IOException {
		byte data[];
		Handshake h;

		h = new Handshake(msgTypeCode, hs, state);

		data = Utils.toBytes(h);
		state.md5Handshake.update(data);
		state.shaHandshake.update(data);
		state.md5Handshake.computeCurrent();
		state.shaHandshake.computeCurrent();

		sendRecord(new SSLPlaintext(22, data));
	}

	/** Send an alert
	  * @param level The alert's level
	  * @param description The alert's description
	*/
	protected void sendAlert(int level, int description) throws IOException {
		Alert alert;

		alert = new Alert(level, description);
		sendRecord(new SSLPlaintext(21, Utils.toBytes(alert)));
	}

	protected void sendChangeCipherSpec() throws IOException {
		sendRecord(new SSLPlaintext(20, Utils.toBytes(new ChangeCipherSpec())));
		state.outSeqNum = 0;
		if(SSLState.debug)
			SSLState.println("Enabling write cipher");
		state.enableWriteCipher();
	}

	/** Send application data over the SSL channel
	  * @param data Array of bytes to send
	  * @throws IOException An error occurred writing to the socket
	 */
	void sendData(byte data[]) throws IOException {
		sendData(data, 0, data.length);
	}

	/** Send application data over the SSL channel
	  * @param data Array of bytes to send
	  * @param offset Offset within data array to begin sending
	  * @param length Number of bytes to send
	  * @throws IOException An error occurred writing to the socket
	 */
	void sendData(byte data[], int offset, int length) throws IOException {
		if(length == 0)
			return;
		sendRecord(new SSLPlaintext(23, data, offset, length));
	}

	/** Send a string to the other party
	 */
	void sendData(String s) throws IOException {
		sendData(s.getBytes());
	}

	/** Send an SSL record
	  * @param pt SSLPlaintext record to send
	  * @throws IOException The write failed / connection closed by error
	*/
	protected void sendRecord(SSLPlaintext pt) throws IOException {
		SSLCiphertext ct;

		processAlerts();
		ct = new SSLCiphertext(pt, state);
		ct.output(os);
		os.flush();
		state.outSeqNum++;
		processAlerts();
	}

	/** Get the next plaintext record from the other party
	  * @return SSLPlaintext The plaintext received record
	  * @throws IOException The read failed / connection closed by error
	  */
	SSLPlaintext getRecord() throws IOException {
		SSLCiphertext ct;

		ct = new SSLCiphertext(state);
		ct.input(is);
		state.inSeqNum++;
		return new SSLPlaintext(ct);
	}

	/** Get the next Handshake message from the other party
	  * @return Handshake The handshake message
	  * @throws IOException The read failed / connection closed by error
	  */
	protected Handshake getHandshake() throws IOException {
		Handshake h = new Handshake(state);

		do {
			// Hello requests arriving outside a handshake are
			// skipped and the next message is read
			byte data[];

			h.input(handshakeStream);
			data = Utils.toBytes(h);
			state.md5Handshake.update(data);
			state.shaHandshake.update(data);
			state.md5Handshake.computeCurrent();
			state.shaHandshake.computeCurrent();
		} while (!state.handshakeInProgress && h.msgType.type == 0);


		return h;
	}

	/** Gets the next ChangeCipherSpec message from the other party
	  * @throws IOException The read failed / connection closed by error
	  */
	protected void getChangeCipherSpec() throws IOException {
	    new ChangeCipherSpec().input(ccsStream);
	    state.inSeqNum = 0;
	    if(SSLState.debug)
		SSLState.println("Enabling read cipher");
	    state.enableReadCipher();
	}

	public synchronized void close() throws IOException {
		close(false);
	}

	/** Closes an SSL socket
	  * @param awaitCloseAlert Wait for other party to send close_notify
	  * @throws IOException The read failed / connection closed by error
	  */
	public synchronized void close(boolean awaitCloseAlert) 
		throws IOException {
		if(!closeSent) {
			closeSent = true;
			try {
				sendAlert(1, 0);
			} catch(IOException e) {}
		}
		if(awaitCloseAlert) {
			awaitClose();
		}
		super.close();
	}

	/** Gets the socket's InputStream
	  * @return InputStream associated with this socket
	  */
	public InputStream getInputStream() {
		return dataStream;
	}

	/** Gets the socket's OutputStream
	  * @return OutputStream associated with this socket
	  */
	public OutputStream getOutputStream() {
		return new SSLSocketOutputStream(this);
	}

	/** Process all outstanding alerts
	 * @throws IOException An error occurred processing the alerts
	 */
	void processAlerts() throws IOException {
		Alert a = new Alert();
		if(alertStream.available() == 0 && inputAvailable() > 0)
		    alertStream.getData();
		while(alertStream.available() > 0) {
			if(SSLState.debug) {
				SSLState.println("Available on alertStream: " +
					alertStream.available());
			}
			a.input(alertStream);
			processAlert(a);
		} // while
	}

	/** Process the given alert
	 */
	void processAlert(Alert a) throws IOException {
		if(a.level == 2) {
			throw new IOException("Alert: " + a);
		}
		if(SSLState.debug)
			SSLState.println("Received alert " + a);
		// Warning alerts: only close_notify is acted on
		switch(a.description) {
		case 0:
			// close notify
			closed = true;
			if(!closeSent) {
				try {
					sendAlert(1, 0);
				} catch(IOException e) {}
				closeSent = true;
			}
			break;
		default:
		} // switch
	}

	/** Process all outstanding handshake messages
	 * @throws IOException An error occurred processing the messages
	 */
	void processHandshakes() throws IOException {
		Handshake h = new Handshake(state);
		while(handshakeStream.available() > 0) {
			h.input(handshakeStream);
			processHandshake(h);
		}
	}

	/** Process the given handshake
	 */
	void processHandshake(Handshake h) throws IOException {
		byte data[];
		ClientHello ch;

		if(state.client && h.msgType.type == 0) {
			clientInit();
		}
		else if(!state.client && h.msgType.type == 1) {
			// Process client hello; a new handshake starts its hashes
			// afresh (a HelloRequest sent before is not part of them)
			state.md5Handshake.init();
			state.shaHandshake.init();
			data = Utils.toBytes(h);
			state.md5Handshake.update(data);
			state.shaHandshake.update(data);
			state.md5Handshake.computeCurrent();
			state.shaHandshake.computeCurrent();
			state.handshakeInProgress = true;
			state.finishedReceived = false;
			ch = (ClientHello) h.body;
			state.clientRandom = ch.random;
			serverInit2(ch.cipherSuites, ch.sessionID);
		}
		else {
			sendAlert(2, 10);
			abort();
			throw new IOException("Unexpected handshake message " +
					"received: " + h);
		}
	}

	/** Wait until the other end closes the SSLSocket
	* @throws IOException Either an Alert or an IO error */
	public void awaitClose() throws IOException {
		Alert a = new Alert();
		SSLPlaintext pt;
		
		while(!closed) {
			pt = getRecord();
			if(pt.type.type == 21) {
				alertStream.addData(pt.fragment);
				processAlerts();
			}
		}
	}

	void abort() throws IOException {
		state.removeSession();
		super.close();
	}

	int inputAvailable() {
	    if(closed)
		return 0;
	    try {
		return is.available();
	    }
	    catch(IOException e) {}
	    return 0;
	}

	/** Gets the server's X509 certificate
	  * @return The server's X509 certificate
	  */
	public SSLCertificate getServerCert() {
		return state.serverCert;
	}

	/** Gets the client's X509 certificate
	  * @return The client's X509 certificate
	  */
	public SSLCertificate getClientCert() {
		return state.clientCert;
	}

	/** Gets the session's parameters
	  * @return The session's parameters
	  */
	public SessionParams getSessionParams() {
		return state.getSessionParams();
	}

	// Set up the server cipher suite, given the list of cipher suites
	// from the client
	int serverCipherSuite(short clientCSList[]) throws IOException {
	    int i, j;

	    for(i=0;i < clientCSList.length;i++) {
		for(j=0;j < state.params.serverCipherSuites.length;j++) {
			if(clientCSList[i] == state.params.serverCipherSuites[j]) {
				return clientCSList[i] & 0xffff;
			}
		}
	    }
	    return -1;
	}

	boolean supportedClientCS(short cipher_suite) {
		int i;

		for(i=0;i < state.params.clientCipherSuites.length;i++) {
		    if(state.params.clientCipherSuites[i] == cipher_suite)
			return true;
		}
		return false;
	}

	boolean containsCS(short clientCSList[], short cs) {
		int i;

		for(i=0;i < clientCSList.length;i++) {
			if(clientCSList[i] == cs)
				return true;
		}
		return false;
	}

	boolean useV2Hello() throws IOException {
		int contentType;

		contentType = is.read();
		if(contentType == -1)
			throw new IOException("End of input");
		is.unread(contentType);
		return contentType == 22 ? false:true;
	}

	public void renegotiate(SSLParams p) throws IOException {
	    state.setParams(p);
	    state.sessionID = null;
	    state.params.useV2Hello = false;
	    if(state.client)
		clientInit();
	    else
		sendHandshake(0, new HelloRequest());
	}
}
