package talletix;

public class KeyManagementException extends Exception
{
	public KeyManagementException(String message) { super(message); }
}
