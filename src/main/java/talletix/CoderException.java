package talletix;

public class CoderException extends Exception
{
	public CoderException(String message) { super(message); }
}
