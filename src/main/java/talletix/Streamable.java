package talletix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A structure that can be written to and read from a stream.
 **/

public interface Streamable
{
	/** Write the structure. */
	public void output(OutputStream os) throws IOException;

	/** Read the structure. */
	public void input(InputStream is) throws IOException;

	/** The number of bytes <code>output</code> writes. */
	public int length();
}
