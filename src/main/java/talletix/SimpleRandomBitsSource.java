package talletix;

import java.security.SecureRandom;

/** A random source over the platform's SecureRandom; needs no seeding. */

public class SimpleRandomBitsSource extends RandomBitsSource
{
	SecureRandom random = new SecureRandom();

	public void randomBytes(byte[] buf) { random.nextBytes(buf); }
}
