/*
 * Holds a non-negative big integer and writes it as an unsigned big-endian byte string behind a
 * 2-byte length, or reads it back. output, length and toByteArray all size the value the same way,
 * so length() matches what output writes.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import hal.math.Bignum;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represented an bignum with a length header.
 **/

public class Biguint implements Streamable
{

	public Bignum val;

	public Biguint()
	{
		this.val = new Bignum();
	}


	public Biguint(Bignum val)
	{
		this.val = val;
	}


    public Biguint(int i)
	{
		this.val = new Bignum(i);
	}



	public void output(OutputStream os)
		throws IOException
	{
		Bignum copy = new Bignum(val);
		int l = copy.countbits();
		// Fewest bytes that hold the value, but never fewer than one: 256 has 9 bits, so (9-1)/8+1
		// = 2 bytes, 0x01 0x00; zero still gets one 0x00 byte.
		int len = l == 0 ? 1 : (l-1)/8 + 1;
		Utils.outputShort( (short)len, os);
		byte[] binrep = new byte[len];

		Utils.setArray( binrep, (byte)0 );

		for ( int i = len - 1; i >= len-1 - (l-1)/8; i-- )
		{
			binrep[i] = (byte)(copy.lsw());
			copy.rshifteq(8);
		}

		os.write(binrep);
	}


	public void input(InputStream is)
		throws IOException
	{
		// The length is unsigned 16-bit, and each byte is masked and shifted in high byte first,
		// so the result is never negative.
		int len = Utils.inputShort(is)&0xFFFF;
		byte[] binrep = new byte[len];
		Utils.inputByteArray( binrep, is);
		val = new Bignum(0);
		for ( int i = 0; i < binrep.length; i++ )
		{
			val.lshifteq(8);
			val.addeq( new Bignum(binrep[i] & 0xFF) );
		}
	}


	public int length()
	{
		int l = val.countbits();
		// Two length bytes plus the value bytes; zero counts as 3, to match the single byte output
		// writes.
		if ( l == 0 ) return 3;
		else return 2 + (l-1)/8 + 1;
	}


	public void makeRandom(RandomBitsSource rnd, int np)
	{
		val = rnd.randomBignum(np);
	}


	public String toString()
	{
		return val.toString();
	}

	
	/**
	 * Returns a big-endian byte array representation.
	 */
	public byte[] toByteArray()
	{
		Bignum tmp = new Bignum(val);
		int l = tmp.countbits();
		int size = l == 0 ? 1 : (l-1)/8 + 1;
		byte[] array = new byte[size];
		for (int i = array.length-1; i >= 0; --i, tmp.rshifteq(8))
		{
			array[i] = (byte)tmp.lsw();
		}
		return array;
	}
}
