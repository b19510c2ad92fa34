package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An X.500 distinguished name: a SEQUENCE of SETs of
 * SEQUENCE { OBJECT IDENTIFIER, string }. It keeps the DER bytes it
 * was read from and writes them back unchanged.
 **/

public class X500Name
{
	/** Symbols of the attribute types under <code>attrTypeID</code>,
	 *  by their last component. */
	static final String[]	attrSymbols = {
		null, null, null, "CN", null, null, "C", "L", "ST", null, "O", "OU" };

	byte[]	der;
	String	name = "";

	public X500Name()
	{}


	/**
	 * Reads one DER encoded name.
	 **/

	public void input(InputStream is)
		throws IOException
	{
		ASN1Header head = new ASN1Header();
		der = head.inputValue(is);
		InputStream bis = new ByteArrayInputStream(der,
			der.length - head.bodyLength, head.bodyLength);

		StringBuffer sb = new StringBuffer();
		while ( bis.available() > 0 )
		{
			head.input(bis);	// SET
			InputStream set = new ByteArrayInputStream(head.readBody(bis));
			while ( set.available() > 0 )
			{
				head.input(set);	// SEQUENCE
				head.input(set);
				int[] oid = ASN1Utils.inputASN1ObjectID(head, set);
				head.input(set);
				String value = ASN1Utils.inputASN1String(head, set);

				// the most significant attribute comes last
				sb.insert(0, attrName(oid) + "=" + value
					+ (sb.length() > 0 ? ", " : ""));
			}
		}
		name = sb.toString();
	}


	/**
	 * Writes the name as DER.
	 **/

	public void output(OutputStream os)
		throws IOException
	{
		os.write(der);
	}


	static String attrName(int[] oid)
	{
		if ( oid.length == 4 && ASN1Utils.isPrefix(ASN1Utils.attrTypeID, oid)
			&& oid[3] < attrSymbols.length && attrSymbols[oid[3]] != null )
			return attrSymbols[oid[3]];

		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < oid.length; i++ )
			sb.append( (i > 0 ? "." : "") + oid[i] );
		return sb.toString();
	}


	public String toString()
	{
		return name;
	}
}
