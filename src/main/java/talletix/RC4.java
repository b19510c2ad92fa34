package talletix;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The RC4 stream cipher; the key stream runs on across calls. */

public class RC4 extends SymmetricCipher
{
	Cipher cipher;

	public void setKey(Key key)
	{
		try {
			cipher = Cipher.getInstance("ARCFOUR");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.key, "ARCFOUR"));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public byte[] encrypt(byte[] data) { return cipher.update(data); }

	public byte[] decrypt(byte[] data) { return cipher.update(data); }
}
