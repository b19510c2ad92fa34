package talletix;

import hal.math.Bignum;

import java.math.BigInteger;

/**
 * RSA with PKCS#1 v1.5 padding. Encryption with a private key pads with
 * block type 1 (signing), with a public key block type 2 (random non-zero).
 **/

public class RSApkcs1
{
	RSAKey encryptionKey, decryptionKey;
	RandomBitsSource rng = new SimpleRandomBitsSource();

	public void setEncryptionKey(RSAKey key) { encryptionKey = key; }

	public void setDecryptionKey(RSAKey key) { decryptionKey = key; }

	public byte[] encrypt(byte[] data) throws CoderException
	{
		int k = encryptionKey.modulusLength();
		if ( data.length > k - 11 )
			throw new CoderException("Data too long for RSA key");
		byte[] block = new byte[k];
		boolean sign = encryptionKey instanceof RSAPrivateKey;
		block[1] = (byte)(sign ? 1 : 2);
		byte[] pad = new byte[k - 3 - data.length];
		if ( sign )
			Utils.setArray(pad, (byte)0xFF);
		else
			nonZeroRandom(pad);
		System.arraycopy(pad, 0, block, 2, pad.length);
		System.arraycopy(data, 0, block, k - data.length, data.length);
		return apply(encryptionKey, block);
	}

	public byte[] decrypt(byte[] data) throws CoderException
	{
		int k = decryptionKey.modulusLength();
		if ( data.length != k )
			throw new CoderException("RSA block has the wrong length");
		byte[] block = apply(decryptionKey, data);
		int type = decryptionKey instanceof RSAPrivateKey ? 2 : 1;
		if ( block[0] != 0 || block[1] != type )
			throw new CoderException("Bad PKCS#1 block type");
		int i = 2;
		while ( i < k && block[i] != 0 )
		{
			if ( type == 1 && block[i] != (byte)0xFF )
				throw new CoderException("Bad PKCS#1 padding");
			i++;
		}
		if ( i == k || i < 10 )
			throw new CoderException("Bad PKCS#1 padding");
		byte[] out = new byte[k - i - 1];
		System.arraycopy(block, i + 1, out, 0, out.length);
		return out;
	}

	void nonZeroRandom(byte[] pad)
	{
		rng.randomBytes(pad);
		byte[] one = new byte[1];
		for ( int i = 0; i < pad.length; i++ )
			while ( pad[i] == 0 )
			{
				rng.randomBytes(one);
				pad[i] = one[0];
			}
	}

	/** Raises the block to the key's exponent modulo its modulus. */
	static byte[] apply(RSAKey key, byte[] block)
	{
		Bignum m = new Bignum(new BigInteger(1, block));
		Bignum c = Bignum.modexp2(m, key.exponent, key.modulus);
		byte[] raw = new BigInteger(c.toString()).toByteArray();
		byte[] out = new byte[key.modulusLength()];
		int n = Math.min(raw.length, out.length);
		System.arraycopy(raw, raw.length - n, out, out.length - n, n);
		return out;
	}
}
