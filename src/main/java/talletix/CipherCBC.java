package talletix;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher in CBC mode ("DES" or "DESede"), the chaining carried on
 * from call to call: the last ciphertext block is the next IV.
 **/

public class CipherCBC extends SymmetricCipher
{
	String algorithm;
	SecretKeySpec key;
	byte[] iv;

	public CipherCBC(String algorithm) { this.algorithm = algorithm; }

	public void setKey(Key key) { this.key = new SecretKeySpec(key.key, algorithm); }

	public void setIV(byte[] iv) throws CipherException
	{
		if ( iv == null || iv.length != blockSize() )
			throw new CipherException("IV must be one block");
		this.iv = iv.clone();
	}

	public int blockSize() { return 8; }

	public byte[] encrypt(byte[] data)
	{
		byte[] out = run(Cipher.ENCRYPT_MODE, data);
		System.arraycopy(out, out.length - iv.length, iv, 0, iv.length);
		return out;
	}

	public byte[] decrypt(byte[] data)
	{
		byte[] out = run(Cipher.DECRYPT_MODE, data);
		System.arraycopy(data, data.length - iv.length, iv, 0, iv.length);
		return out;
	}

	byte[] run(int mode, byte[] data)
	{
		try {
			Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
