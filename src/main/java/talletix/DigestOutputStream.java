package talletix;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that also feeds what is written into a digest.
 **/

public class DigestOutputStream extends FilterOutputStream
{
	MessageDigest md;

	public DigestOutputStream(OutputStream os, MessageDigest md)
	{
		super(os);
		this.md = md;
	}

	public void write(int b) throws IOException
	{
		out.write(b);
		md.update((byte)b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		byte[] part = new byte[len];
		System.arraycopy(b, off, part, 0, len);
		md.update(part);
	}

	public void computeCurrent() { md.computeCurrent(); }

	public MessageDigest getMessageDigest() { return md; }
}
