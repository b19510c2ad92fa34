package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * The <code>Random</code> class defines a structure encapsulating
 * random bits for pre-master-secret and 'nonce' generation in the SSL/TLS
 * protocol. In order to generate the random bits a
 * <code>RandomBitsSource</code> must be passed to the construction method.
 *
 */
class Random implements Streamable {

	/**
	 * Creates an uninitialized random bits structure with no randomness
	 * sources.
	 */
	public Random() { this(null); }

	/**
	 * Creates an initialized random bits structure
	 * @param randomizationPolicy the source used to generate the random bits
	 */
	public Random(RandomBitsSource randomizationPolicy) {
		if (randomizationPolicy != null) {
			gmtUnixTime = (int) ((new Date()).getTime()/1000);
			randomizationPolicy.randomBytes(randomBytes);
		}
	}

	public int gmtUnixTime;
	/**
	 * The random bytes following the timestamp
	 */
	byte[] randomBytes = new byte[28];

	public void output(OutputStream stream) throws IOException {
		Utils.outputWord(gmtUnixTime, stream);
		stream.write(randomBytes);
	}

	public void input(InputStream stream) throws IOException {
		gmtUnixTime = Utils.inputWord(stream);
		Utils.inputByteArray(randomBytes, stream);
	}

	public int length() { return 4 + randomBytes.length; }

	public String toString() {
		try {
			return new StringBuffer("Date = ").
				append(new Date(gmtUnixTime*1000L)).
				append(", randomBytes = ").
				append(Utils.toHexString(randomBytes)).toString();
		} catch (Exception e) {
			return new StringBuffer("Date = ").append(gmtUnixTime).
			    append(", randomBytes =").
			    append(Utils.toHexString(randomBytes)).toString();
		}
	}

}
