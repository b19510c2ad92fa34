package talletix.SSL;

import talletix.MD5;
import talletix.MessageDigest;
import talletix.SHA;
import talletix.Streamable;
import talletix.SymmetricCipher;
import talletix.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The protected fragment of a record: the content and its SSL 3.0 MAC,
 * padded to the block for block ciphers, encrypted with the cipher of its
 * direction.
 */
class GenericCipher implements Streamable {
	/** The plaintext content */
	public byte[] content;
	ContentType type;
	SSLState state;
	byte[] encrypted;

	/**
	 * Protect content for writing, with the state's write cipher, MAC
	 * secret and sequence number
	 */
	public GenericCipher(ContentType type, byte[] plain, SSLState state) {
		this.type = type;
		this.state = state;
		content = plain;
		byte[] mac = mac(state.writeMACalg, state.writeMACsecret,
			state.outSeqNum);
		SymmetricCipher cipher = state.writeCipher;
		int bs = cipher.blockSize();
		int len = plain.length + mac.length;
		// block ciphers: padding, then its length as the last byte
		int padLen = bs > 1 ? bs - 1 - len % bs : -1;
		byte[] buf = new byte[len + padLen + 1];
		System.arraycopy(plain, 0, buf, 0, plain.length);
		System.arraycopy(mac, 0, buf, plain.length, mac.length);
		if (bs > 1)
			buf[buf.length-1] = (byte) padLen;
		encrypted = cipher.encrypt(buf);
	}

	/**
	 * Prepare to read a fragment with the state's read cipher
	 */
	public GenericCipher(ContentType type, SSLState state) {
		this.type = type;
		this.state = state;
	}

	public void output(OutputStream stream) throws IOException {
		Utils.outputShort((short) encrypted.length, stream);
		stream.write(encrypted);
	}

	/**
	 * Read, decrypt and check a fragment; a bad MAC or padding is a fatal
	 * bad_record_mac
	 */
	public void input(InputStream stream) throws IOException {
		int len = Utils.inputShort(stream) & 0xFFFF;
		encrypted = new byte[len];
		Utils.inputByteArray(encrypted, stream);
		SymmetricCipher cipher = state.readCipher;
		int bs = cipher.blockSize();
		int macSize = CipherSpec.hashSize[state.readMACalg];
		int n = -1;
		byte[] buf = null;
		if (bs == 1 || (len > 0 && len % bs == 0)) {
			buf = cipher.decrypt(encrypted);
			n = len - macSize - (bs > 1 ? (buf[len-1] & 0xFF) + 1 : 0);
		}
		if (n >= 0) {
			content = new byte[n];
			System.arraycopy(buf, 0, content, 0, n);
			byte[] mac = new byte[macSize];
			System.arraycopy(buf, n, mac, 0, macSize);
			if (MessageDigest.isEqual(mac, mac(state.readMACalg,
				state.readMACsecret, state.inSeqNum)))
				return;
		}
		state.socket.sendAlert(2, 20);
		state.socket.abort();
		throw new IOException("Bad record MAC");
	}

	public int length() { return 2 + encrypted.length; }

	/**
	 * hash(secret + pad_2 + hash(secret + pad_1 + seq_num + type +
	 * length + content))
	 */
	byte[] mac(int alg, byte[] secret, long seqNum) {
		if (alg == 0)
			return new byte[0];
		MessageDigest inner = alg == 1 ? new MD5() : new SHA();
		MessageDigest outer = alg == 1 ? new MD5() : new SHA();
		byte[] pad1 = new byte[alg == 1 ? 48 : 40];
		byte[] pad2 = new byte[pad1.length];
		Utils.setArray(pad1, (byte) 0x36);
		Utils.setArray(pad2, (byte) 0x5c);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			Utils.outputWord((int) (seqNum >> 32), bos);
			Utils.outputWord((int) seqNum, bos);
			type.output(bos);
			Utils.outputShort((short) content.length, bos);
		} catch (IOException e) {}
		inner.update(secret);
		inner.update(pad1);
		inner.update(bos.toByteArray());
		inner.update(content);
		inner.computeCurrent();
		outer.update(secret);
		outer.update(pad2);
		outer.update(inner.digestBits);
		outer.computeCurrent();
		return outer.digestBits;
	}
}
