/*
 * Reads and writes the body of an SSL certificate request: a counted list of certificate type
 * codes followed by a list of certificate authority names. Each name is sent as a 2-byte length
 * and the DER contents of its X.500 name without the outer SEQUENCE header. inputX500Name puts
 * that header back before parsing, and outputX500Name strips it off. nameLength, CAsLength and
 * length() count the same bytes that output writes, so the 24-bit length it emits matches the
 * body.
 */
package talletix.SSL;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;
import talletix.Utils;
import talletix.X500Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class CertificateRequest extends HandshakeMessage
{
	public static final int     rsa_sign = 1;
	public static final int     dss_sign = 2;
	public static final int     rsa_fixed_dh = 3;
	public static final int     dss_fixed_dh = 4;
	public static final int     rsa_ephemeral_dh = 5;
	public static final int     dss_epehemeral_dh = 6;
	public static final int     fortezza_dms = 20;

	public byte[]          certTypes;
	public X500Name[]      CAs;

	public CertificateRequest()
	{}

	public CertificateRequest(X500Name[] cas)
	{
		// With only names given, the accepted types default to rsa_sign alone.
		certTypes = new byte[1];
		certTypes[0] = rsa_sign;
		CAs = cas;
	}

	public CertificateRequest(byte[] certTypes, X500Name[] CAs)
	{
		this.certTypes = certTypes;
		this.CAs = CAs;
	}

	public void input(InputStream is)
		throws IOException
	{
		int len = Utils.input24bit(is);
		int cs = Utils.inputByte(is);
		certTypes = new byte[cs&0xFF];
		Utils.inputByteArray(certTypes,is);
		Vector cas = new Vector();
		// The 24-bit length is read only to consume it; this 2-byte value is the total size of the
		// name list.
		len = Utils.inputShort(is)&0xFFFF;

		while ( len > 0 )
		{
			cs = Utils.inputShort(is)&0xFFFF;
			// Each entry costs its 2-byte prefix plus cs name bytes, and the loop stops once the
			// declared list size is used up.
			len -= 2+cs;
			cas.addElement( inputX500Name(is,cs) );
		}
		CAs = new X500Name[cas.size()];
		cas.copyInto(CAs);
	}

	public void output(OutputStream os)
		throws IOException
	{
		// length() includes this 3-byte length field itself, so it is subtracted here.
		Utils.output24bit(length()-3,os);
		os.write(certTypes.length);
		os.write(certTypes);
		Utils.outputShort((short)CAsLength(),os);
		for ( int c = 0; c < CAs.length; c++ )
			outputX500Name(CAs[c],os);
	}

	int CAsLength()
	{
		int len = 0;
		for ( int c = 0; c < CAs.length; c++ )
			len += nameLength(CAs[c]);
		return len;
	}

	int nameLength(X500Name cas)
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			cas.output(bos);
			ByteArrayInputStream bis =
				new ByteArrayInputStream(bos.toByteArray());
			ASN1Header head = new ASN1Header();
			head.input(bis);
			// Matches outputX500Name: 2 length bytes plus the header-less body; a serialisation
			// failure counts as 0 bytes.
			return 2+head.bodyLength;
		}
		catch (IOException e)
		{ return 0; }
	}

	public int length()
	{
		// 3 length bytes, 1 type-count byte, the types, 2 list-length bytes and the names.
		return 4
				+ certTypes.length
				+ 2
				+ CAsLength();
	}


	public String toString()
	{
		String[]    typeSymbols = {
		"", "rsa_sign", "dss_sign", "rsa_fixed_dh", "dss_fixed_dh", "rsa_ephemeral_dh",
		"dss_epehemeral_dh", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"fortezza_dms"
		};

		StringBuffer sb = new StringBuffer();
		// Type codes index typeSymbols directly, so they must lie from 0 to 20, and at least one
		// type must be present.
		sb.append("certTypes = {"+typeSymbols[certTypes[0]]);

		for ( int c = 1; c < certTypes.length; c++ )
			sb.append(", "+typeSymbols[certTypes[c]]);

		sb.append("}, CAs = \n");

		for ( int c = 0; c < CAs.length; c++ )
			sb.append(CAs[c]+";\n");

		return sb.toString();
	}


	X500Name inputX500Name(InputStream is, int len)
		throws IOException
	{
		byte[] buf = new byte[len];
		Utils.inputByteArray(buf,is);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ASN1Utils.structHeader(len).output(bos);
		bos.write(buf);
		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		X500Name name = new X500Name();
		name.input(bis);
		return name;
	}

	void outputX500Name(X500Name cas, OutputStream os)
		throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		cas.output(bos);
		ByteArrayInputStream bis =
			new ByteArrayInputStream(bos.toByteArray());
		ASN1Header head = new ASN1Header();
		head.input(bis);
		Utils.outputShort( (short)head.bodyLength, os);

		byte[] body = head.readBody(bis);
		os.write(body);
	}
}
