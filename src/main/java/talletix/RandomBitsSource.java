package talletix;

import hal.math.Bignum;

import java.math.BigInteger;

/**
 * A source of random bits.
 **/

public abstract class RandomBitsSource
{
	/** Fills the array with random bytes. */
	public abstract void randomBytes(byte[] buf);

	/** Returns a random number of at most <code>nbits</code> bits. */
	public Bignum randomBignum(int nbits)
	{
		byte[] buf = new byte[(nbits + 7) / 8];
		randomBytes(buf);
		if ( nbits % 8 != 0 )
			buf[0] &= (1 << (nbits % 8)) - 1;
		return new Bignum(new BigInteger(1, buf));
	}
}
