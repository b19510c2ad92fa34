package talletix;

import hal.math.Bignum;

/** An RSA key: a modulus and an exponent, public or private. */

public abstract class RSAKey
{
	public Bignum modulus;
	public Bignum exponent;

	protected RSAKey(Bignum modulus, Bignum exponent)
	{
		this.modulus = modulus;
		this.exponent = exponent;
	}

	/** The length of the modulus in bytes. */
	public int modulusLength() { return (modulus.countbits() + 7) / 8; }

	public String toString() { return "modulus = " + modulus; }
}
