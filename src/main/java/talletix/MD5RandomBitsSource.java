package talletix;

import java.security.SecureRandom;

/**
 * A generator whose each block is the MD5 of its secret state and a
 * counter. <code>seed</code> mixes fresh seed bytes into the state.
 **/

public class MD5RandomBitsSource extends RandomBitsSource
{
	byte[] state = new byte[16];
	int counter;

	public synchronized void seed()
	{
		MD5 md5 = new MD5();
		md5.update(state);
		md5.update(new SecureRandom().generateSeed(32));
		md5.computeCurrent();
		state = md5.digestBits;
	}

	public synchronized void randomBytes(byte[] buf)
	{
		for ( int off = 0; off < buf.length; off += 16 )
		{
			MD5 md5 = new MD5();
			md5.update(state);
			md5.update(Utils.wordToBytes(counter++));
			md5.computeCurrent();
			System.arraycopy(md5.digestBits, 0, buf, off, Math.min(16, buf.length - off));
		}
	}
}
