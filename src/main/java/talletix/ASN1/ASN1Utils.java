package talletix.ASN1;

import talletix.Utils;

import hal.math.Bignum;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Utilities for serialising and deserialising common ASN1 datastructures.
 *
 **/

public class ASN1Utils
{

	// commonly used object types
	public static final int[]	rsaID		= {1,2,840,113549};
	public static final int[]	pkcsID		= {1,2,840,113549,1};
	public static final int[]	attrTypeID	= {2,5,4};



// ----------------------------------------------------------------------------
// Implementation of base128 representation
// ----------------------------------------------------------------------------

	/**
	 * Ouput a number represented in 7-bit chunks.
	 **/

	static public void outputBase128(int i, OutputStream os)
		throws IOException
	{
		boolean leading_nonzero = false;
		for ( int shift = 28; shift >= 0; shift -= 7 )
		{
			byte part = (byte)((i >> shift) & 0x7F);
			if ( part != 0 || leading_nonzero || shift == 0 )
			{
				if ( shift != 0 ) part |= (byte)(1<<7);
				leading_nonzero = true;
				os.write(part);
			}
		}
	}


	/**
	 * Input a number represented in 7-bit chunks.
	 **/

	static public int inputBase128(InputStream is)
		throws IOException
	{
		int value = 0;
		byte part;
		do
		{
			part = Utils.inputByte(is);
			value = 128*value + (part & 0x7F);
		} while ( (part & (byte)(1<<7)) != 0 );

		return value;
	}


	/**
	 * Return the number of bytes a number will use in base128
	 * representation.
	 **/

	static public int lengthBase128(int i)
	{
		if ( i >= (1 << 28) ) return 5;
		if ( i >= (1 << 21) ) return 4;
		if ( i >= (1 << 14) ) return 3;
		if ( i >= (1 << 7)  ) return 2;

		return 1;
	}


	/**
	 * Return the number of bytes a number will use in base256
	 * representation.
	 **/

	static public int lengthBase256(int i)
	{
		if ( i >= (1 << 24) ) return 4;
		if ( i >= (1 << 16) ) return 3;
		if ( i >= (1 << 8)  ) return 2;

		return 1;
	}


// ----------------------------------------------------------------------------
// Common input/output routines
// ----------------------------------------------------------------------------


	/**
	 * Inputs a string-like ASN1 type. These are often encapsulated so
	 * we need to proceed recursively.
	 **/

	static public String inputASN1String(ASN1Header head, InputStream is)
		throws IOException
	{
		if ( head.method == 0 )
		{
			// returns body as string
			return new String( head.readBody(is) );
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			ByteArrayInputStream bis = new ByteArrayInputStream(head.readBody(is));
			while ( bis.available() > 0 )
			{
				ASN1Header subhead = new ASN1Header();
				subhead.input(bis);
				if ( subhead.tag == head.tag &&
					 subhead.method == 0 )
					sb.append( new String( subhead.readBody(bis) ) );
			}

			return sb.toString();
		}
	}


	/**
	 * Inputs an ASN1 INTEGER type from an inputstream.
	 **/

	static public Bignum inputASN1Integer(ASN1Header head, InputStream is)
		throws IOException
	{
		if ( head.bodyLength <= 0 )
			throw new IOException("Invalid INTEGER length");
		byte[] binrep = new byte[head.bodyLength];
		Utils.inputByteArray( binrep, is );

		// two's complement: negative values are read inverted
		boolean negative = (binrep[0] & 0x80) != 0;

		Bignum num = new Bignum(0);
		for ( int i = 0; i < binrep.length; i++ )
		{
			num.lshifteq(8);
			num.addeq( new Bignum( (negative ? ~binrep[i] : binrep[i]) & 0xFF ) );
		}

		if ( negative )
		{
			num.addeq( new Bignum(1) );
			num.negate();
		}

		return num;
	}


	/**
	 * Outputs an ASN1 INTEGER type to an outputstream.
	 **/

	static public void outputASN1Integer(int val, OutputStream os)
		throws IOException
	{
		outputASN1Integer( new Bignum(val), os );
	}

	static public void outputASN1Integer(Bignum num, OutputStream os)
		throws IOException
	{
		Bignum copy = new Bignum(num);
		int l = copy.countbits();

		int len;
		if ( l == 0 && !num.negative() ) len = 1;
		else
		{
			len = l/8 + 1;
			if ( num.negative() )
			{
				// a negative number is written as its magnitude less 1,
				//  inverted (countbits already counts the sign)
				copy.addeq( new Bignum(1) );
				copy.negate();
			}
		}

		byte[] binrep = new byte[len];
		Utils.setArray( binrep,
			(byte) (num.negative() ? 0xFFFFFFFF : 0x00) );  // padding

		for ( int i = len - 1; i >= len-1 - (l-1)/8; i-- )
		{
			binrep[i] = (byte)( copy.lsw() );
			if ( num.negative() ) binrep[i] ^= 0xFFFFFFFF;
			copy.rshifteq(8);
		}

		os.write(binrep);
	}

	static public int lengthASN1Integer(Bignum num)
	{
		int l = num.countbits();
		if ( l == 0 ) return 1;
		else return l/8 + 1;
	}








	/**
	 * Inputs a Octet String type, handling primitive and
	 * constructed types.
	 **/

	static public byte[] inputASN1OctetString( ASN1Header head,
											   InputStream is )
		throws IOException
	{
		if ( head.method == 0 )
		{
			return head.readBody(is);
		}
		else
		{
			byte[] value = new byte[0];

			ByteArrayInputStream bis = new ByteArrayInputStream(head.readBody(is));
			while ( bis.available() > 0 )
			{
				ASN1Header subhead = new ASN1Header();
				subhead.input(bis);
				if ( subhead.tag == head.tag && subhead.method == 0 )
				{
					byte[] body = subhead.readBody(bis);
					byte[] newvalue = new byte[value.length + body.length];
					System.arraycopy( value, 0, newvalue, 0, value.length );
					System.arraycopy( body, 0, newvalue, value.length,
						body.length );

					value = newvalue;
				}
			}

			return value;
		}
	}



	/**
	 * Inputs a Bit String type, handling primitive and
	 * constructed types. Only returns the string value, not the
	 * number of unused bits.
	 **/

	static public byte[] inputASN1BitString( ASN1Header head, InputStream is )
		throws IOException
	{
		if ( head.method == 0 )
		{
			// the first byte gives the number of unused bits
			byte[] body = head.readBody(is);
			if ( body.length < 1 )
				throw new IOException("Invalid BIT STRING length");

			// skip first byte
			byte[] value = new byte[body.length-1];
			System.arraycopy( body, 1, value, 0, value.length );

			return value;
		}
		else
		{
			byte[] value = new byte[0];

			ByteArrayInputStream bis = new ByteArrayInputStream(head.readBody(is));
			while ( bis.available() > 0 )
			{
				ASN1Header subhead = new ASN1Header();
				subhead.input(bis);
				if ( subhead.tag == head.tag && subhead.method == 0 )
				{
					// each chunk starts with its own unused-bits byte
					byte[] body = subhead.readBody(bis);
					if ( body.length < 1 )
						throw new IOException("Invalid BIT STRING length");
					byte[] newvalue = new byte[value.length+body.length-1];
					System.arraycopy( value, 0, newvalue, 0, value.length );
					System.arraycopy( body, 1, newvalue, value.length,
						body.length-1 );

					value = newvalue;
				}
			}

			return value;
		}
	}





// ----------------------------------------------------------------------------
// Utilities for constructing generic type headers
// ----------------------------------------------------------------------------

	/**
	 * Builds a Null header.
	 **/

	static public ASN1Header nullHeader()
	{
		return new ASN1Header( 
			5, 0, 0,
			0);
	}


	/**
	 * Builds an ASN1 INTEGER header.
	 **/

	static public ASN1Header integerHeader(Bignum num)
	{
		return new ASN1Header( 
			2, 0, 0,
			lengthASN1Integer(num) );
	}


	static public ASN1Header integerHeader(int i)
	{
		return new ASN1Header( 
			2, 0, 0,
			lengthASN1Integer( new Bignum(i) ));
	}


	/**
	 * Builds an ASN1 OBJECT IDENTIFIER type. Only primitive
	 * representation can be built directly this way, to create
	 * constructed header explicitly create header followed by body.
	 **/

	static public ASN1Header objectIDHeader(int[] objid)
	{
		return new ASN1Header( 
			6, 0, 0,
			lengthASN1ObjectID(objid) );
	}


	/**
	 * Builds an ASN1 IA5String header. Only primitive
	 * representation can be built directly this way, to create
	 * constructed header explicitly create header followed by body.
	 **/

	static public ASN1Header IA5StringHeader(String message)
	{
		return new ASN1Header( 
			22, 0, 0,
			message.length());
	}


	/**
	 * Builds an ASN1 Octet String header. Only primitive
	 * representation can be built directly this way, to create
	 * constructed header explicitly create header followed by body.
	 **/

	static public ASN1Header octetStringHeader(byte[] message)
	{
		return new ASN1Header( 
			4, 0, 0,
			message.length );
	}


	/**
	 * Builds an ASN1 structured header.
	 **/

	static public ASN1Header structHeader(int len)
	{
		return new ASN1Header( 
			16, 0, 1,
			len );
	}


	/**
	 * Builds an ASN1 SET header.
	 **/

	static public ASN1Header setHeader(int len)
	{
		return new ASN1Header( 
			17, 0, 1,
			len );
	}



// ----------------------------------------------------------------------------
// Input/output representation of Object ID types
// ----------------------------------------------------------------------------

	/**
	 * Converts a ASN1 Object Identifier data type from input
	 * stream into an int array representation.
	 **/

	static public int[] inputASN1ObjectID(ASN1Header head, InputStream is)
		throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(head.readBody(is));

		Vector v = new Vector();

		// first component is encoded for first and second node
		byte firstcomp = Utils.inputByte(bis);
		v.addElement( new Integer(firstcomp/40) );
		v.addElement( new Integer(firstcomp%40) );

		// remaining components are encoded as sequence of bytes
		while ( bis.available() > 0 )
		{
			int comp = inputBase128(bis);
			v.addElement( new Integer(comp) );
		}

		// construct array
		int[] obj = new int[v.size()];
		for ( int i = 0; i < obj.length; i++ )
			obj[i] = ((Integer)v.elementAt(i)).intValue();

		return obj;
	}


	/**
	 * Converts an int array representation of an ASN1 object
	 * identifier type into an output stream.
	 **/

	static public void outputASN1ObjectID(int[] obj, OutputStream os)
		throws IOException
	{
		os.write(40*obj[0]+obj[1]);

		for ( int i = 2; i < obj.length; i++ )
			outputBase128(obj[i],os);
	}


	/**
	 * Returns the number of bytes required to store the encoding of
	 * the object identifier.
	 **/

	static public int lengthASN1ObjectID( int[] obj )
	{
		int len = 1;
		for ( int i = 2; i < obj.length; i++ )
			len += lengthBase128(obj[i]);

		return len;
	}


// ----------------------------------------------------------------------------
// Input representation of Dates
// ----------------------------------------------------------------------------

	/**
	 * Reads a date-like type from an input stream.
	 **/

	static public Date inputASN1Date(ASN1Header head, InputStream is)
		throws IOException
	{
		String str = inputASN1String(head,is);

		int year = 1900 + parseDateInt(str,0);

		// assume that two-digit years from 70 are 19xx, before 70 are 20xx
		if ( year < 1970 ) year += 100;

		int month = parseDateInt(str,2);
		int day = parseDateInt(str,4);
		int hour = parseDateInt(str,6);
		int minutes = parseDateInt(str,8);

		int mode = 0;
		int secs = 0;

		// seconds or timediff ?
		if ( str.charAt(10) >= '0' && str.charAt(10) <= '9' )
		{
			secs = parseDateInt(str,10);
			mode = 12;
		}
		else mode = 10;

		// parse time diff
		int timediffms = 0;
		if ( str.charAt(mode) != 'Z' )
		{
			timediffms = 60*parseDateInt(str,mode+1) + parseDateInt(str,mode+3);
			timediffms *= 60 * 1000;
			if ( str.charAt(mode) == '-' ) timediffms = -timediffms;
		}

		// set right time zone: a fixed offset, with no daylight saving
		TimeZone zone = new SimpleTimeZone(0, "UTC");
		zone.setRawOffset(timediffms);

		// set date objects
		Calendar cal = Calendar.getInstance(zone);
		cal.set(year,month-1,day,hour,minutes,secs);
		cal.set(Calendar.MILLISECOND,0);
		return cal.getTime();
	}

	static int parseDateInt(String str, int px)
	{
		// two decimal digits; illegal digits are not checked
		return 10*( str.charAt(px  )-'0' ) +
			       str.charAt(px+1)-'0';
	}



// ----------------------------------------------------------------------------
// Ancillary routines
// ----------------------------------------------------------------------------

	static public boolean isPrefix( int[] pre, int[] full )
	{
		if ( pre.length > full.length ) return false;
		for ( int i = 0; i < pre.length; i++ )
			if ( pre[i] != full[i] ) return false;

		return true;
	}




}
