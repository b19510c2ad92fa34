/*
 * Encodes and decodes big-endian integers of 16, 24 and 32 bits over streams, and adds small
 * helpers for arrays, hex text and turning a Streamable into its bytes. The readers are built on
 * inputByte, so running out of input ends in an EOFException rather than a wrong value.
 */
package talletix;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for big-endian encoding and decoding.
 **/

public class Utils
{
	static public void output24bit(int i, OutputStream os)
		throws IOException
	{
		// OutputStream.write keeps only the low eight bits, so shifting alone picks each byte:
		// 0x123456 gives 0x12, 0x34, 0x56.
		os.write(i >> 16);
		os.write(i >> 8);
		os.write(i);
	}

	static public int input24bit(InputStream is)
		throws IOException
	{
		// Java evaluates the operands left to right, so the first byte read lands in the high
		// bits, and masking makes 0x80 add 128 rather than a negative value.
		return ((inputByte(is) & 0xFF) << 16) | ((inputByte(is) & 0xFF) << 8)
			| (inputByte(is) & 0xFF);
	}

	static public void outputShort(short s, OutputStream os)
		throws IOException
	{
		os.write(s >> 8);
		os.write(s);
	}

	static public short inputShort(InputStream is)
		throws IOException
	{
		return (short)(((inputByte(is) & 0xFF) << 8) | (inputByte(is) & 0xFF));
	}

	static public void outputWord(int i, OutputStream os)
		throws IOException
	{
		os.write(wordToBytes(i));
	}

	static public int inputWord(InputStream is)
		throws IOException
	{
		// After the shift the top byte's sign bit lands in bit 31, so 0xFFFFFFFF comes back as -1.
		return (input24bit(is) << 8) | (inputByte(is) & 0xFF);
	}

	/**
	 * Reads one byte; the end of the stream is an EOFException.
	 **/

	static public byte inputByte(InputStream is)
		throws IOException
	{
		int b = is.read();
		if ( b < 0 ) throw new EOFException();
		return (byte)b;
	}

	/**
	 * Fills the whole array from the stream.
	 **/

	static public void inputByteArray(byte[] buf, InputStream is)
		throws IOException
	{
		for ( int off = 0; off < buf.length; )
		{
			// read may return fewer bytes than asked for, so the loop goes on from the new offset
			// until the array is full, and -1 means the stream ended early.
			int n = is.read(buf, off, buf.length - off);
			if ( n < 0 ) throw new EOFException();
			off += n;
		}
	}

	static public void setArray(byte[] buf, byte b)
	{
		java.util.Arrays.fill(buf, b);
	}

	static public byte[] toBytes(Streamable s)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			s.output(bos);
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		return bos.toByteArray();
	}

	static public String toHexString(byte[] buf)
	{
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < buf.length; i++ )
			sb.append(Character.forDigit((buf[i] >> 4) & 0xF, 16))
			  .append(Character.forDigit(buf[i] & 0xF, 16));
		return sb.toString();
	}

	static public byte[] wordToBytes(int i)
	{
		return new byte[] { (byte)(i >> 24), (byte)(i >> 16), (byte)(i >> 8), (byte)i };
	}

	static public int rotl(int i, int n)
	{
		return Integer.rotateLeft(i, n);
	}
}
