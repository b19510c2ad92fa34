package talletix;

public class CipherException extends CoderException
{
	public CipherException(String message) { super(message); }
}
