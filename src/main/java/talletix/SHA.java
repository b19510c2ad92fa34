package talletix;

/** The SHA-1 message digest (20 bytes). */

public class SHA extends MessageDigest
{
	public SHA() { super("SHA-1"); }
}
