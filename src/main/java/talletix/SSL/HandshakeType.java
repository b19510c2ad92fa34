package talletix.SSL;

/**
 * The one-byte type of a handshake message.
 */
class HandshakeType extends ByteType {
	static final String[] names = {"hello_request", "client_hello",
		"server_hello", "", "", "", "", "", "", "", "", "certificate",
		"server_key_exchange", "certificate_request", "server_hello_done",
		"certificate_verify", "client_key_exchange", "", "", "", "finished"};

	public HandshakeType() { }

	public HandshakeType(int type) { this.type = type; }

	String[] names() { return names; }

	int first() { return 0; }
}
