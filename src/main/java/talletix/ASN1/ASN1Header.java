package talletix.ASN1;

import talletix.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The identifier and length octets of a DER encoded ASN1 value (low tag
 * numbers, short and long length forms).
 **/

public class ASN1Header
{
	/** Tag number, class (0 universal, 2 context-specific) and method
	 *  (0 primitive, 1 constructed). */
	public int	tag, tagClass, method;

	/** The number of bytes in the body following the header. */
	public int	bodyLength;

	public ASN1Header()
	{}

	public ASN1Header(int tag, int tagClass, int method, int bodyLength)
	{
		this.tag = tag;
		this.tagClass = tagClass;
		this.method = method;
		this.bodyLength = bodyLength;
	}


	/**
	 * Reads the identifier and length octets.
	 **/

	public void input(InputStream is)
		throws IOException
	{
		int id = Utils.inputByte(is) & 0xFF;
		tagClass = id >> 6;
		method = (id >> 5) & 1;
		tag = id & 0x1F;

		bodyLength = Utils.inputByte(is) & 0xFF;
		if ( bodyLength >= 0x80 )
		{
			// long form: the low bits give the number of length bytes
			int n = bodyLength & 0x7F;
			bodyLength = 0;
			for ( int i = 0; i < n; i++ )
				bodyLength = (bodyLength << 8) | (Utils.inputByte(is) & 0xFF);
		}
	}


	/**
	 * Writes the identifier and length octets.
	 **/

	public void output(OutputStream os)
		throws IOException
	{
		os.write( (tagClass << 6) | (method << 5) | tag );

		if ( bodyLength < 0x80 )
			os.write(bodyLength);
		else
		{
			int n = ASN1Utils.lengthBase256(bodyLength);
			os.write(0x80 | n);
			for ( int i = n-1; i >= 0; i-- )
				os.write(bodyLength >> (8*i));
		}
	}


	/**
	 * Reads the body of the value this header precedes.
	 **/

	public byte[] readBody(InputStream is)
		throws IOException
	{
		byte[] body = new byte[bodyLength];
		Utils.inputByteArray(body, is);
		return body;
	}


	/**
	 * Reads a header and its body; returns the DER bytes of both, the
	 * body being the last <code>bodyLength</code> of them.
	 **/

	public byte[] inputValue(InputStream is)
		throws IOException
	{
		input(is);
		byte[] body = readBody(is);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		output(bos);
		bos.write(body);
		return bos.toByteArray();
	}
}
