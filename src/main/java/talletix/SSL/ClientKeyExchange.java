package talletix.SSL;

import talletix.CoderException;
import talletix.DiffieHellman;
import talletix.RSAPublicKey;
import talletix.RSApkcs1;
import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The client_key_exchange message: an RSA-encrypted pre-master secret
 * (sent with no length of its own, as SSL 3.0 does) or the client's
 * Diffie-Hellman value.
 */
class ClientKeyExchange extends HandshakeMessage {
	SSLState state;
	SSLCertificate cert;
	ServerKeyExchange skx;
	DiffieHellman dh;
	public Biguint gx;
	byte[] encrypted;
	byte[] pms;

	/**
	 * Client side, RSA: a new pre-master secret encrypted to the
	 * temporary key of an RSA ServerKeyExchange, else to the certificate's
	 */
	public ClientKeyExchange(SSLCertificate cert, RandomBitsSource rng,
			SSLState state) throws IOException {
		this.state = state;
		this.cert = cert;
		pms = new byte[48];
		rng.randomBytes(pms);
		pms[0] = 3;
		pms[1] = 0;
		RSAPublicKey key = state.skx != null && state.skx.modulus != null ?
			state.skx.getPublicKey() : cert.getPublicKey();
		try {
			RSApkcs1 rsa = new RSApkcs1();
			rsa.setEncryptionKey(key);
			encrypted = rsa.encrypt(pms);
		} catch (CoderException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Client side, Diffie-Hellman on the server's p and g
	 */
	public ClientKeyExchange(ServerKeyExchange skx, RandomBitsSource rng,
			SSLState state) {
		this.state = state;
		this.skx = skx;
		dh = new DiffieHellman(skx.p.val, skx.g.val, rng);
		gx = new Biguint(dh.myValue());
		pms = new Biguint(dh.getKey(skx.gx.val)).toByteArray();
	}

	/**
	 * Server side, to read the client's Diffie-Hellman value
	 */
	public ClientKeyExchange(ServerKeyExchange skx, SSLState state) {
		this.state = state;
		this.skx = skx;
		gx = new Biguint();
	}

	/**
	 * Server side, to read a pre-master secret encrypted to the
	 * certificate's key
	 */
	public ClientKeyExchange(SSLCertificate cert, SSLState state) {
		this.state = state;
		this.cert = cert;
	}

	public void output(OutputStream o) throws IOException {
		Utils.output24bit(length()-3, o);
		if (gx != null)
			gx.output(o);
		else
			o.write(encrypted);
	}

	public void input(InputStream in) throws IOException {
		int n = Utils.input24bit(in);
		if (gx != null) {
			gx.input(in);
			pms = skx.preMasterSecret(this);
			return;
		}
		encrypted = new byte[n];
		Utils.inputByteArray(encrypted, in);
		try {
			RSApkcs1 rsa = new RSApkcs1();
			rsa.setDecryptionKey(cert.getPrivateKey());
			pms = rsa.decrypt(encrypted);
		} catch (CoderException e) {
			// fatal alert, handshake failure
			state.socket.sendAlert(2, 40);
			state.socket.abort();
			throw new IOException(e.toString());
		}
	}

	public int length() {
		return 3 + (gx != null ? gx.length() : encrypted.length);
	}

	/** A copy of the pre-master secret */
	public byte[] preMasterSecret() {
		return pms.clone();
	}

	public void erasePMS() {
		Utils.setArray(pms, (byte) 0);
	}

	public String toString() {
		if (gx != null)
			return "gx = " + gx;
		return "encrypted pre-master secret = " + Utils.toHexString(encrypted);
	}
}
