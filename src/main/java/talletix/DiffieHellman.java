package talletix;

import hal.math.Bignum;

/**
 * Diffie-Hellman over a prime p and generator g: a secret x is picked,
 * <code>myValue</code> is g^x mod p and <code>getKey(y)</code> is y^x mod p.
 **/

public class DiffieHellman
{
	Bignum p, g, x;

	public DiffieHellman(Bignum p, Bignum g, RandomBitsSource rng)
	{
		this.p = p;
		this.g = g;
		x = rng.randomBignum(p.countbits() - 1);
	}

	public Bignum myValue() { return Bignum.modexp2(g, x, p); }

	public Bignum getKey(Bignum other) { return Bignum.modexp2(other, x, p); }

	public String toString() { return "p = " + p + ", g = " + g + ", y = " + myValue(); }
}
