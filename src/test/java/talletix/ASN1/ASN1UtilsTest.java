/*
 * Tests ASN1Utils by writing each value and its header into one shared buffer and reading it back.
 * readHeader turns the buffer into a stream, parses the header into the given ASN1Header and
 * empties the buffer, so the stream holds only the body and the next write starts fresh.
 */
package talletix.ASN1;

import static org.junit.Assert.*;

import hal.math.Bignum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Round trips of the ASN1Utils encodings, each value behind its ASN1Header.
 **/

public class ASN1UtilsTest
{
	ByteArrayOutputStream bos = new ByteArrayOutputStream();

	/** Reads back what was written: the header into head, the rest left in the stream. */
	InputStream readHeader(ASN1Header head) throws Exception
	{
		InputStream is = new ByteArrayInputStream(bos.toByteArray());
		head.input(is);
		bos.reset();
		return is;
	}

	@Test public void base128() throws Exception
	{
		// 127 and 128 straddle the one-digit limit of base-128, and 1 << 28 has 29 significant
		// bits, so it needs five digits.
		for ( int i : new int[] { 0, 127, 128, 113549, 1 << 28 } )
		{
			ASN1Utils.outputBase128(i, bos);
			assertEquals(ASN1Utils.lengthBase128(i), bos.size());
			assertEquals(i, ASN1Utils.inputBase128(new ByteArrayInputStream(bos.toByteArray())));
			bos.reset();
		}
	}

	@Test public void integers() throws Exception
	{
		// 128 needs a leading zero byte so that its set top bit is not read as a sign, giving tag
		// 2, length 2, then 00 80.
		ASN1Utils.integerHeader(128).output(bos);
		ASN1Utils.outputASN1Integer(128, bos);
		assertArrayEquals(new byte[] { 2, 2, 0, (byte)0x80 }, bos.toByteArray());
		bos.reset();

		for ( int i : new int[] { 0, 5, 128, -1, -128, -129, 65535, -300 } )
		{
			ASN1Utils.integerHeader(i).output(bos);
			ASN1Utils.outputASN1Integer(new Bignum(i), bos);
			ASN1Header head = new ASN1Header();
			InputStream is = readHeader(head);
			assertEquals(2, head.tag);
			assertEquals(i, ASN1Utils.inputASN1Integer(head, is).intValue());
			assertEquals(0, is.available());
		}
	}

	@Test public void objectIDAndStrings() throws Exception
	{
		int[] oid = { 1, 2, 840, 113549, 1, 1, 5 };
		ASN1Utils.objectIDHeader(oid).output(bos);
		ASN1Utils.outputASN1ObjectID(oid, bos);
		ASN1Header head = new ASN1Header();
		InputStream is = readHeader(head);
		assertArrayEquals(oid, ASN1Utils.inputASN1ObjectID(head, is));
		assertEquals(0, is.available());

		byte[] data = { 1, 2, (byte)0xFF };
		ASN1Utils.octetStringHeader(data).output(bos);
		bos.write(data);
		is = readHeader(head);
		assertArrayEquals(data, ASN1Utils.inputASN1OctetString(head, is));

		// A bit string body starts with the count of unused bits, here 0, so its length is one
		// more than the data.
		new ASN1Header(3, 0, 0, data.length + 1).output(bos);
		bos.write(0);
		bos.write(data);
		is = readHeader(head);
		assertArrayEquals(data, ASN1Utils.inputASN1BitString(head, is));
	}

	@Test public void utcTime() throws Exception
	{
		new ASN1Header(23, 0, 0, 13).output(bos);
		bos.write("491231235959Z".getBytes());
		ASN1Header head = new ASN1Header();
		InputStream is = readHeader(head);
		assertEquals(Instant.parse("2049-12-31T23:59:59Z").toEpochMilli(),
			ASN1Utils.inputASN1Date(head, is).getTime());

		// a summer date where the default zone keeps daylight saving
		TimeZone saved = TimeZone.getDefault();
		// Berlin keeps summer time on 30 June, two hours ahead of UTC, so the expected 12:00 UTC
		// shows the parse does not depend on the default zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			new ASN1Header(23, 0, 0, 11).output(bos);
			bos.write("2606301200Z".getBytes());
			is = readHeader(head);
			assertEquals(Instant.parse("2026-06-30T12:00:00Z").toEpochMilli(),
				ASN1Utils.inputASN1Date(head, is).getTime());
		} finally {
			// Restoring the zone in finally keeps later tests from running under Berlin time.
			TimeZone.setDefault(saved);
		}
	}

	@Test public void longFormLength() throws Exception
	{
		ASN1Utils.structHeader(300).output(bos);
		// 300 does not fit in one length byte, so 0x82 says two length bytes follow, 1 and 44,
		// since 256 + 44 = 300; 0x30 is a constructed SEQUENCE.
		assertArrayEquals(new byte[] { 0x30, (byte)0x82, 1, 44 }, bos.toByteArray());
		ASN1Header head = new ASN1Header();
		readHeader(head);
		assertEquals(16, head.tag);
		assertEquals(1, head.method);
		assertEquals(300, head.bodyLength);
	}
}
