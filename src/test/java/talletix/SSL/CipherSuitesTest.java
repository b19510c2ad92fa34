/*
 * Runs each listed cipher suite through a handshake and a line echo between two of this library's
 * sockets, and against the JDK's SSL 3.0 in both roles. It also checks the alert and error each
 * side reports when no suite is shared or a record is altered. assertFails, which other tests use
 * too, accepts an IOException thrown directly or wrapped by a Future.
 */
package talletix.SSL;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import javax.net.ssl.SSLContext;

public class CipherSuitesTest extends Peers {

	static final short[] suites = {0x17, 0x18, 0x19, 0x1A, 0x1B,
		0x01, 0x02, 0x03, 0x04, 0x05, 0x08, 0x09, 0x0A};

	@Test
	public void everySuiteRunsWithBothHellos() throws Exception {
		// Each suite runs twice, once with the SSL2-format hello and once with the SSL 3.0 hello,
		// each time on a new server socket.
		for (short suite : suites) {
			for (boolean v2 : new boolean[] {true, false}) {
				SSLServerSocket ss = server(rsaParams(suite));
				Future<String> served = accept(ss, Peers::echo);
				SSLParams p = params(suite);
				p.setUseV2Hello(v2);
				SSLSocket c = connect(ss, p);
				String line = "suite " + suite + " v2 " + v2;
				assertEquals(line, exchange(c.getOutputStream(), c.getInputStream(), line));
				assertEquals(line, served.get());
				// Both sides were given this one suite, so the session must record it as
				// negotiated.
				assertEquals(suite, c.getSessionParams().cipherSuite);
				if (suite >= 0x17) // DH groups: 512 bits only where export caps them
					assertEquals(suite == 0x17 || suite == 0x19 ? 512 : 2048, c.state.skx.p.val.countbits());
				c.close();
			}
		}
	}

	@Test
	public void jdkServerTalksToOurClient() throws Exception {
		SSLContext ctx = jdkContext("server.key.der", "server.der", "ca.der");
		for (short suite : new short[] {0x1B, 0x05}) {
			javax.net.ssl.SSLServerSocket js = jdkServer(ctx, jdkName(suite));
			Future<String> served = background(() -> {
				try (Socket s = js.accept()) { return echo(s); }
			});
			SSLParams p = params(suite);
			// The JDK server also accepts the SSL2-format hello, so one suite is tried with each
			// hello style.
			p.setUseV2Hello(suite == 0x1B);
			SSLSocket c = new SSLSocket("localhost", js.getLocalPort(), p);
			assertEquals("to jdk", exchange(c.getOutputStream(), c.getInputStream(), "to jdk"));
			assertEquals("to jdk", served.get());
			c.close();
			js.close();
		}
	}

	@Test
	public void jdkClientTalksToOurServer() throws Exception {
		SSLContext ctx = jdkContext(null);
		for (short suite : new short[] {0x1B, 0x05}) {
			SSLServerSocket ss = server(rsaParams(suite));
			Future<String> served = accept(ss, Peers::echo);
			javax.net.ssl.SSLSocket js = jdkClient(ctx, ss.getLocalPort(), jdkName(suite));
			assertEquals("from jdk", exchange(js.getOutputStream(), js.getInputStream(), "from jdk"));
			assertEquals("from jdk", served.get());
			assertEquals(jdkName(suite), js.getSession().getCipherSuite());
			js.close();
		}
	}

	static String jdkName(short suite) {
		return suite == 0x1B ? "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA" : "SSL_RSA_WITH_RC4_128_SHA";
	}

	@Test
	public void noCommonSuiteIsHandshakeFailure() throws Exception {
		// The server allows only 0x1B and the client offers only 0x1A, so the client sees alert 40
		// and the server reports the cause.
		SSLServerSocket ss = server(params((short) 0x1B));
		Future<Object> served = accept(ss, s -> null);
		assertFails(() -> connect(ss, params((short) 0x1A)), "handshake_failure(40)");
		assertFails(served::get, "Unsupported ciphersuites");
	}

	@Test
	public void changedRecordIsBadRecordMac() throws Exception {
		SSLParams p = params((short) 0x1B);
		// The proxy parses five-byte SSL 3.0 record headers, so the SSL2-format hello is switched
		// off.
		p.setUseV2Hello(false);
		SSLServerSocket ss = server(p);
		Future<String> served = accept(ss, Peers::echo);
		// Type 23 is application data, and flipping one bit of its first byte makes the MAC check
		// fail on the server, which the client then sees as bad_record_mac(20).
		int port = proxy(ss, (type, body) -> { if (type == 23) body[0] ^= 1; });
		SSLSocket c = new SSLSocket("localhost", port, p);
		assertFails(() -> exchange(c.getOutputStream(), c.getInputStream(), "x"), "bad_record_mac(20)");
		assertFails(served::get, "Bad record MAC");
	}

	interface Call { Object call() throws Exception; }

	/** The call fails with an IOException (possibly inside a future) whose message has the text */
	static void assertFails(Call call, String text) throws Exception {
		try {
			call.call();
			fail("no exception");
		} catch (ExecutionException e) {
			// A Future reports a job's exception as the cause of an ExecutionException, so the
			// text is looked for there.
			assertTrue(e.getCause().toString(), e.getCause() instanceof IOException && e.getCause().getMessage().contains(text));
		} catch (IOException e) {
			assertTrue(e.toString(), e.getMessage().contains(text));
		}
	}
}
