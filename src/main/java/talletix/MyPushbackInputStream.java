package talletix;

import java.io.InputStream;
import java.io.PushbackInputStream;

/** A pushback input stream of one byte over a socket's stream. */

public class MyPushbackInputStream extends PushbackInputStream
{
	public MyPushbackInputStream(InputStream is) { super(is); }
}
