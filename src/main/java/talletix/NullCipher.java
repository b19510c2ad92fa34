package talletix;

/** The NULL cipher: data passes through. */

public class NullCipher extends SymmetricCipher
{
	public void setKey(Key key) {}

	public byte[] encrypt(byte[] data) { return data; }

	public byte[] decrypt(byte[] data) { return data; }
}
