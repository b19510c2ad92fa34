package talletix.SSL;

/**
 * The one-byte content type of a record: change_cipher_spec (20),
 * alert (21), handshake (22) or application_data (23).
 */
class ContentType extends ByteType {
	static final String[] names = {"change_cipher_spec", "alert",
		"handshake", "application_data"};

	public ContentType() { }

	public ContentType(int type) { this.type = type; }

	String[] names() { return names; }

	int first() { return 20; }
}
