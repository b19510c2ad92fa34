/*
 * Builds, sends and checks the client's signature over the handshake in certificate-based client
 * authentication. The constructor derives MD5 and SHA digests from copies of the running handshake
 * hashes and the master secret. output signs the 36-byte concatenation of those digests with the
 * client certificate's private key. input recovers that value with the certificate's public key
 * and compares it with the same digests, so both sides need the hashes to cover the same messages
 * when the constructor runs.
 */
package talletix.SSL;

import talletix.CipherException;
import talletix.CoderException;
import talletix.MD5;
import talletix.RSApkcs1;
import talletix.SHA;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Certificate verification message from client during certificate-based
 * client authentication.
 **/

class CertificateVerify extends HandshakeMessage
{
	SSLState	state;
	// client hash
	MD5			md5;
	SHA			sha;

	public CertificateVerify(SSLState state)
	{
		this.state = state;

		// calculate MD5 and SHA hashes used for signing
		byte[] md5padBytes = new byte[48];
		byte[] md5padBytes2 = new byte[48];
		Utils.setArray( md5padBytes, (byte)0x36 );
		Utils.setArray( md5padBytes2, (byte)0x5C );

		// Cloned, so finishing this inner digest leaves the shared handshake hash untouched. The
		// result is MD5 of the master secret, 48 0x5C bytes and the inner MD5 of handshake, master
		// secret and 48 0x36 bytes.
		MD5		md5state = (MD5)this.state.md5Handshake.clone();
		md5 = new MD5();
		md5state.update(this.state.masterSecret);
		md5state.update(md5padBytes);
		md5state.computeCurrent();
		md5.update(this.state.masterSecret);
		md5.update(md5padBytes2);
		md5.update(md5state.digestBits);
		md5.computeCurrent();

		// SHA follows the same two stages, but with 40 pad bytes instead of 48.
		byte[] shapadBytes = new byte[40];
		byte[] shapadBytes2 = new byte[40];
		Utils.setArray( shapadBytes,  (byte)0x36 );
		Utils.setArray( shapadBytes2, (byte)0x5C );

		SHA		shastate = (SHA)this.state.shaHandshake.clone();
		sha = new SHA();
		shastate.update(this.state.masterSecret);
		shastate.update(shapadBytes);
		shastate.computeCurrent();
		sha.update(this.state.masterSecret);
		sha.update(shapadBytes2);
		sha.update(shastate.digestBits);
		sha.computeCurrent();
	}

	public void output(OutputStream os)
		throws IOException
	{
		try {
			RSApkcs1 enc = new RSApkcs1();
			enc.setEncryptionKey (state.clientCert.getPrivateKey());

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(md5.digestBits);
			bos.write(sha.digestBits);
			// PKCS#1 encryption with the private key serves as the signature.
			byte[] encrypted = enc.encrypt(bos.toByteArray());

			Utils.output24bit(length() - 3, os);
			Utils.outputShort( (short) encrypted.length, os);
			os.write( encrypted );
		}
		catch (CoderException e)
		{ throw new IOException(e.toString()); }
	}

	public void input(InputStream is)
		throws IOException
	{
		Utils.input24bit(is);
		int len = Utils.inputShort(is)&0xFFFF;
		byte[] encrypted = new byte[len];
		Utils.inputByteArray(encrypted,is);

		try {
			RSApkcs1 enc = new RSApkcs1();
			enc.setDecryptionKey(state.clientCert.getPublicKey());
			byte[] decrypted = enc.decrypt(encrypted);

			// verify signature
			ByteArrayInputStream bis = new ByteArrayInputStream(decrypted);
			byte[] md5b = new byte[16];
			byte[] shab = new byte[20];
			Utils.inputByteArray(md5b,bis);
			Utils.inputByteArray(shab,bis);

			// A mismatch in either digest rejects the signature.
			if ( !md5.isEqual(md5b) || !sha.isEqual(shab) )
				throw new CipherException("Invalid signature");

			if ( SSLState.debug )
				SSLState.println("Valid client signature");
		}
		catch (CoderException e)
		{
			// fatal alert, handshake failure
			state.socket.sendAlert( 2, 40 );
			state.socket.abort();
			throw new IOException(e.toString());
		}
	}

	public int length()
	{
		// we need to know the exact length of the RSA modulus
		int modLen = state.clientCert.getPublicKey().modulusLength();
		// 3 length bytes, 2 signature-length bytes, and the signature counted as modLen bytes.
		return 5+modLen;
	}

	public String toString()
	{
		return "MD5 = "+md5+", SHA = "+sha;
	}
}
