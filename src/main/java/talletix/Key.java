package talletix;

/** The bytes of a symmetric key; empty for the NULL cipher. */

public class Key
{
	public byte[] key;

	public Key(byte[] key) { this.key = key; }
}
