package talletix;

import hal.math.Bignum;

/** An RSA public key. */

public class RSAPublicKey extends RSAKey
{
	public RSAPublicKey(Bignum modulus, Bignum exponent) { super(modulus, exponent); }

	public String toString() { return super.toString() + ", exponent = " + exponent; }
}
