package talletix;

import java.security.NoSuchAlgorithmException;

/**
 * A running message digest. <code>computeCurrent</code> puts the digest of
 * everything so far into <code>digestBits</code> and goes on hashing.
 **/

public class MessageDigest implements Cloneable
{
	public byte[] digestBits;
	java.security.MessageDigest md;

	protected MessageDigest(String algorithm)
	{
		try {
			md = java.security.MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public void init() { md.reset(); }

	public void update(byte b) { md.update(b); }

	public void update(byte[] b) { md.update(b); }

	public void computeCurrent()
	{
		try {
			digestBits = ((java.security.MessageDigest)md.clone()).digest();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public Object clone()
	{
		try {
			MessageDigest copy = (MessageDigest)super.clone();
			copy.md = (java.security.MessageDigest)md.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public boolean isEqual(byte[] digest) { return isEqual(digestBits, digest); }

	static public boolean isEqual(byte[] a, byte[] b)
	{
		return java.security.MessageDigest.isEqual(a, b);
	}

	public String toString()
	{
		return md.getAlgorithm() + " " + (digestBits == null ? "" : Utils.toHexString(digestBits));
	}
}
