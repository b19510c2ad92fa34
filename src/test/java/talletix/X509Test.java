/*
 * Checks X509 against DER certificates on the classpath: a server certificate verifies under its
 * CA, and a rogue certificate does not. Its text form, RSA modulus and MD5 fingerprint must match
 * what the JDK's CertificateFactory reads from the same bytes.
 */
package talletix;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class X509Test
{
	static InputStream res(String name)
	{
		// Loads from /certs/ on the classpath; getResourceAsStream returns null if the file is
		// absent.
		return X509Test.class.getResourceAsStream("/certs/" + name);
	}

	@Test public void chainVerifies() throws Exception
	{
		// both from one stream: each certificate reads only its own bytes
		InputStream is = new SequenceInputStream(res("server.der"), res("ca.der"));
		X509 server = new X509(is), ca = new X509(is);
		server.setIssuerCertificate(ca);
		assertTrue(server.verify());
		assertTrue(ca.verify());
		assertEquals("subject = CN=localhost, issuer = CN=Test CA, O=Talletix Test", server.toString());

		X509Certificate jdk = (X509Certificate)CertificateFactory.getInstance("X.509")
			.generateCertificate(res("server.der"));
		assertEquals(((java.security.interfaces.RSAPublicKey)jdk.getPublicKey()).getModulus().toString(),
			server.getKey().modulus.toString());
		// The fingerprint must equal MD5 over the full DER encoding.
		assertArrayEquals(java.security.MessageDigest.getInstance("MD5").digest(jdk.getEncoded()),
			server.getFingerprint());
	}

	@Test public void rogueFails() throws Exception
	{
		X509 rogue = new X509(res("rogue.der"));
		rogue.setIssuerCertificate(new X509(res("ca.der")));
		// The CA's key does not verify the rogue certificate's signature, so verify returns false.
		assertFalse(rogue.verify());
	}
}
