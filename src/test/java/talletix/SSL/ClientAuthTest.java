/*
 * Tests a server that asks for a client certificate. authParams gives the RSA server the request
 * flag and one acceptable root, the test CA's name taken from the issuer of client.der. The cases
 * are a client sending its chain, a client with none, a client whose key does not match its
 * certificate, and the JDK's client authenticating.
 */
package talletix.SSL;

import static org.junit.Assert.*;

import talletix.X500Name;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;
import java.util.concurrent.Future;

public class ClientAuthTest extends Peers {

	static final short suite = SSLParams.SSL_RSA_WITH_3DES_EDE_CBC_SHA;

	/** A server asking for a client certificate issued by the test CA */
	static SSLServerSocket authServer() throws Exception {
		return server(authParams());
	}

	static SSLParams authParams() throws Exception {
		SSLParams p = rsaParams(suite);
		p.setRequestClientCert(true);
		// The JDK parses client.der here only to get the issuer's DER-encoded name, which
		// X500Name.input then reads.
		X509Certificate client = (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(data("client.der")));
		X500Name ca = new X500Name();
		ca.input(new ByteArrayInputStream(client.getIssuerX500Principal().getEncoded()));
		p.setClientRootCAs(new X500Name[] {ca});
		return p;
	}

	@Test
	public void serverChecksTheClientCertificate() throws Exception {
		SSLServerSocket ss = authServer();
		// The job returns the certificate the server received, which is null when the client sent
		// none.
		Future<SSLCertificate> served = accept(ss, s -> { echo(s); return s.getClientCert(); });
		SSLParams p = params(suite);
		p.setClientCert(chain("client.key.der", "client.der", "ca.der"));
		SSLSocket c = connect(ss, p);
		assertEquals("me", exchange(c.getOutputStream(), c.getInputStream(), "me"));
		SSLCertificate got = served.get();
		assertEquals(2, got.certificateList.size());
		assertArrayEquals(x509("client.der").getFingerprint(), ((talletix.X509) got.certificateList.get(0)).getFingerprint());
		c.close();
	}

	@Test
	public void clientWithoutCertificateWarnsAndGoesOn() throws Exception {
		SSLServerSocket ss = authServer();
		Future<SSLCertificate> served = accept(ss, s -> { echo(s); return s.getClientCert(); });
		Vector<String> alerts = new Vector<>();
		// Type 21 is an alert, and its first two body bytes are the level and the description,
		// recorded so the test can see the client's warning.
		int port = proxy(ss, (type, body) -> { if (type == 21) alerts.add(body[0] + "/" + body[1]); });
		SSLParams p = params(suite);
		p.setUseV2Hello(false);
		SSLSocket c = new SSLSocket("localhost", port, p);
		assertEquals("anon", exchange(c.getOutputStream(), c.getInputStream(), "anon"));
		assertNull(served.get());
		// 1/41 is a warning-level no_certificate alert, which in SSL 3.0 lets the handshake go on
		// without a client certificate.
		assertEquals("1/41", alerts.get(0));
		c.close();
	}

	@Test
	public void wrongCertificateVerifyIsHandshakeFailure() throws Exception {
		SSLServerSocket ss = authServer();
		Future<Object> served = accept(ss, s -> null);
		SSLParams p = params(suite);
		// The chain is client.der but the key is other.key.der, so the certificate verify
		// signature does not check on the server.
		p.setClientCert(chain("other.key.der", "client.der", "ca.der"));
		CipherSuitesTest.assertFails(() -> exchange(connect(ss, p).getOutputStream(), null, "x"), "handshake_failure(40)");
		CipherSuitesTest.assertFails(served::get, "PKCS#1");
	}

	@Test
	public void jdkClientAuthenticatesToOurServer() throws Exception {
		SSLServerSocket ss = authServer();
		Future<SSLCertificate> served = accept(ss, s -> { echo(s); return s.getClientCert(); });
		javax.net.ssl.SSLSocket js = jdkClient(jdkContext("client.key.der", "client.der", "ca.der"),
			ss.getLocalPort(), "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
		assertEquals("jdk", exchange(js.getOutputStream(), js.getInputStream(), "jdk"));
		assertArrayEquals(x509("client.der").getFingerprint(),
			((talletix.X509) served.get().certificateList.get(0)).getFingerprint());
		js.close();
	}
}
