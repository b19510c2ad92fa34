package talletix;

public class AuthenticationException extends Exception
{
	public AuthenticationException(String message) { super(message); }
}
