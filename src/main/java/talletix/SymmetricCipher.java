package talletix;

/**
 * A symmetric cipher; one object serves one direction of one connection,
 * so a stream or chaining state carries on from call to call.
 **/

public abstract class SymmetricCipher
{
	public abstract void setKey(Key key);

	/** The block size in bytes; 1 for a stream cipher. */
	public int blockSize() { return 1; }

	/** Encrypts whole blocks. */
	public abstract byte[] encrypt(byte[] data);

	/** Decrypts whole blocks. */
	public abstract byte[] decrypt(byte[] data);
}
