package talletix;

import hal.math.Bignum;

/** An RSA private key. */

public class RSAPrivateKey extends RSAKey
{
	public RSAPrivateKey(Bignum modulus, Bignum privateExponent) { super(modulus, privateExponent); }
}
