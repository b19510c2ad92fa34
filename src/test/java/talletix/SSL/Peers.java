/*
 * Shared setup for the SSL tests: it builds this library's and the JDK's sockets over loopback,
 * loads certificates and keys from the test resources and exchanges newline-ended lines. Server
 * work runs on a cached thread pool and comes back as a Future, so a server-side failure reaches
 * the test through get. The sockets made here get a 20 second read timeout under a 30 second rule
 * per test, so a stalled peer ends in an error.
 */
package talletix.SSL;

import hal.math.Bignum;
import talletix.RSAPrivateKey;
import talletix.X509;

import org.junit.Rule;
import org.junit.rules.Timeout;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.net.ServerSocket;
import java.net.Socket;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Loopback peers, certificates and the JDK's SSL 3.0 for the tests. */
abstract class Peers {
	static {
		// let the JDK speak SSL 3.0 and the old suites
		Security.setProperty("jdk.tls.disabledAlgorithms", "");
		// Clearing the certificate-path list as well lifts the JDK's default limits on the
		// algorithms in the certificates it checks.
		Security.setProperty("jdk.certpath.disabledAlgorithms", "");
	}

	static final ExecutorService pool = Executors.newCachedThreadPool();

	@Rule public Timeout timeout = Timeout.seconds(30);

	interface Job<T> { T run(SSLSocket s) throws Exception; }

	static SSLServerSocket server(SSLParams p) throws Exception {
		SSLServerSocket ss = new SSLServerSocket(0, p);
		ss.setSoTimeout(20000);
		return ss;
	}

	/** Accepts one connection, handshakes and runs the job on it in another thread */
	static <T> Future<T> accept(SSLServerSocket ss, Job<T> job) {
		return pool.submit(() -> {
			// acceptNoHandshake returns before any SSL traffic, so the timeout is set first, and
			// the handshake runs inside the try so a failing handshake still closes the socket.
			SSLSocket s = (SSLSocket) ss.acceptNoHandshake();
			s.setSoTimeout(20000);
			try {
				s.performAcceptHandshake();
				return job.run(s);
			} finally {
				s.close();
			}
		});
	}

	static SSLSocket connect(SSLServerSocket ss, SSLParams p) throws Exception {
		SSLSocket s = new SSLSocket("localhost", ss.getLocalPort(), p);
		s.setSoTimeout(20000);
		return s;
	}

	static <T> Future<T> background(Callable<T> c) { return pool.submit(c); }

	/** Writes a line and reads the peer's line */
	static String exchange(OutputStream out, InputStream in, String line) throws Exception {
		out.write((line + "\n").getBytes());
		out.flush();
		return readLine(in);
	}

	static String readLine(InputStream in) throws Exception {
		StringBuffer sb = new StringBuffer();
		// A -1 before the newline returns null, so a closed peer reads as no line, and each byte
		// becomes one char.
		for (int c; (c = in.read()) != '\n'; sb.append((char) c))
			if (c < 0) return null;
		return sb.toString();
	}

	/** Echoes one line back */
	static String echo(Socket s) throws Exception {
		String line = readLine(s.getInputStream());
		s.getOutputStream().write((line + "\n").getBytes());
		return line;
	}

	static byte[] data(String name) throws Exception {
		return Files.readAllBytes(Paths.get("src/test/resources/certs", name));
	}

	static X509 x509(String name) throws Exception {
		return new X509(new ByteArrayInputStream(data(name)));
	}

	static RSAPrivateCrtKey jdkKey(String name) throws Exception {
		return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
			.generatePrivate(new PKCS8EncodedKeySpec(data(name)));
	}

	/** A chain of certificates, leaf first, with the private key */
	static SSLCertificate chain(String key, String... certs) throws Exception {
		SSLCertificate c = new SSLCertificate();
		for (String name : certs)
			c.certificateList.addElement(x509(name));
		RSAPrivateCrtKey k = jdkKey(key);
		// Only the modulus and the private exponent carry over from the PKCS#8 key into this
		// library's RSAPrivateKey.
		c.privateKey = new RSAPrivateKey(new Bignum(k.getModulus()),
			new Bignum(k.getPrivateExponent()));
		return c;
	}

	static SSLParams params(short suite) {
		SSLParams p = new SSLParams();
		p.setClientCipherSuites(new short[] {suite});
		p.setServerCipherSuites(new short[] {suite});
		return p;
	}

	static SSLParams rsaParams(short suite) throws Exception {
		SSLParams p = params(suite);
		p.setServerCert(chain("server.key.der", "server.der", "ca.der"));
		return p;
	}

	/** The JDK's SSL context with a key (may be null) that trusts anyone */
	static SSLContext jdkContext(String key, String... certs) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty store, which stays empty when key is null, so the
		// context then has no key of its own.
		ks.load(null, null);
		if (key != null) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate[] chain = new Certificate[certs.length];
			for (int i = 0; i < certs.length; i++)
				chain[i] = cf.generateCertificate(new ByteArrayInputStream(data(certs[i])));
			// The entry and KeyManagerFactory.init use the same password, which must match for the
			// key to be read back.
			ks.setKeyEntry("k", jdkKey(key), "pw".toCharArray(), chain);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "pw".toCharArray());
		// This trust manager accepts every chain, so the JDK side never rejects the test
		// certificates.
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		// The context is named TLS, and the protocols enabled on each socket narrow it to SSL 3.0.
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), new TrustManager[] {trustAll}, null);
		return ctx;
	}

	/**
	 * A loopback proxy to the server that hands each record from the
	 * client (type, body) to the tamperer before passing it on
	 */
	static int proxy(SSLServerSocket target, BiConsumer<Integer, byte[]> tamperer) throws Exception {
		ServerSocket ps = new ServerSocket(0);
		background(() -> {
			Socket c = ps.accept();
			Socket s = new Socket("localhost", target.getLocalPort());
			// The server-to-client direction is copied unchanged on its own thread, while this
			// loop reads only what the client sends.
			background(() -> s.getInputStream().transferTo(c.getOutputStream()));
			DataInputStream in = new DataInputStream(c.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			for (;;) {
				byte[] head = new byte[5];
				in.readFully(head);
				// Bytes 3 and 4 of the five-byte record header hold the body length big-endian, so
				// 0x01 0x2C gives 300.
				byte[] body = new byte[((head[3] & 0xff) << 8) | (head[4] & 0xff)];
				in.readFully(body);
				// The tamperer changes the body in place before header and body are forwarded, and
				// since the array's length is fixed, only its contents can change.
				tamperer.accept((int) head[0], body);
				out.write(head);
				out.write(body);
			}
		});
		return ps.getLocalPort();
	}

	/** A JDK server socket speaking SSL 3.0 (and accepting the SSL2 hello) with one suite */
	static javax.net.ssl.SSLServerSocket jdkServer(SSLContext ctx, String suite) throws Exception {
		javax.net.ssl.SSLServerSocket js = (javax.net.ssl.SSLServerSocket)
			ctx.getServerSocketFactory().createServerSocket(0);
		// SSLv2Hello lets the JDK server also take a client hello in the SSL2 format.
		js.setEnabledProtocols(new String[] {"SSLv3", "SSLv2Hello"});
		js.setEnabledCipherSuites(new String[] {suite});
		js.setSoTimeout(20000);
		return js;
	}

	/** A JDK client socket speaking SSL 3.0 with one suite */
	static javax.net.ssl.SSLSocket jdkClient(SSLContext ctx, int port, String suite) throws Exception {
		javax.net.ssl.SSLSocket js = (javax.net.ssl.SSLSocket)
			ctx.getSocketFactory().createSocket("localhost", port);
		js.setEnabledProtocols(new String[] {"SSLv3"});
		js.setEnabledCipherSuites(new String[] {suite});
		js.setSoTimeout(20000);
		return js;
	}
}
