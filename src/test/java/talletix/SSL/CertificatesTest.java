/*
 * Tests certificate handling over loopback handshakes set up through Peers. The client reads and
 * checks the server's two-certificate chain, and a chain built from rogue.der is refused on both
 * sides. A client talking to the JDK's server uses the server's signed temporary export key.
 */
package talletix.SSL;

import static org.junit.Assert.*;

import talletix.X509;

import org.junit.Test;

import java.net.Socket;
import java.util.concurrent.Future;

public class CertificatesTest extends Peers {

	@Test
	public void clientReadsAndChecksTheServerChain() throws Exception {
		SSLServerSocket ss = server(rsaParams(SSLParams.SSL_RSA_WITH_3DES_EDE_CBC_SHA));
		Future<String> served = accept(ss, Peers::echo);
		SSLParams p = params(SSLParams.SSL_RSA_WITH_3DES_EDE_CBC_SHA);
		SSLSocket c = connect(ss, p);
		assertEquals("chain", exchange(c.getOutputStream(), c.getInputStream(), "chain"));
		SSLCertificate chain = c.getServerCert();
		assertEquals(2, chain.certificateList.size());
		assertEquals(x509("server.der").getKey().modulus.toString(), chain.getPublicKey().modulus.toString());
		byte[] caPrint = x509("ca.der").getFingerprint();
		assertArrayEquals(caPrint, chain.rootCA().getFingerprint());
		// Given a list, rootCAvalid compares the root's fingerprint with each entry, and here the
		// CA's fingerprint is the second one.
		assertTrue(chain.rootCAvalid(new byte[][] {new byte[16], caPrint}));
		// With no argument the check goes by the fingerprints held in p, so it fails until
		// setRootCAFingerprints fills them.
		assertFalse(chain.rootCAvalid());
		p.setRootCAFingerprints(new byte[][] {caPrint});
		assertTrue(chain.rootCAvalid());
		c.close();
	}

	@Test
	public void chainWithAWrongSignatureIsBadCertificate() throws Exception {
		SSLParams p = params(SSLParams.SSL_RSA_WITH_RC4_128_MD5);
		p.setServerCert(chain("rogue.key.der", "rogue.der", "ca.der"));
		SSLServerSocket ss = server(p);
		Future<Object> served = accept(ss, s -> null);
		CipherSuitesTest.assertFails(() -> connect(ss, p), "is invalid");
		CipherSuitesTest.assertFails(served::get, "bad_certificate(42)");
	}

	/** The JDK's server sends a temporary export key signed with its certificate's key */
	@Test
	public void clientUsesASignedTemporaryKey() throws Exception {
		javax.net.ssl.SSLServerSocket js = jdkServer(
			jdkContext("server.key.der", "server.der", "ca.der"), "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
		Future<String> served = background(() -> {
			try (Socket s = js.accept()) { return echo(s); }
		});
		SSLSocket c = new SSLSocket("localhost", js.getLocalPort(), params(SSLParams.SSL_RSA_EXPORT_WITH_RC4_40_MD5));
		assertEquals("export", exchange(c.getOutputStream(), c.getInputStream(), "export"));
		// The server key exchange carries a 512-bit RSA key, the export limit.
		assertEquals(512, c.state.skx.getPublicKey().modulus.countbits());
		c.close();
	}
}
