/*
 * Tests session resumption, renegotiation started by either side, orderly close, deferred server
 * handshakes and debug tracing. Each test starts a server, runs its side in a background task via
 * accept or background, and connects a client that swaps lines with it. The Future from that task
 * carries server-side results, such as its master secret or closed flag, back to the test thread
 * for asserting.
 */
package talletix.SSL;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.Future;

public class SessionTest extends Peers {

	/**
	 * Writes the line on the socket's output stream and returns the reply read from its input;
	 * against an echoing server the reply equals the line.
	 */
	static String talk(SSLSocket c, String line) throws Exception {
		return exchange(c.getOutputStream(), c.getInputStream(), line);
	}

	@Test
	public void knownSessionIsResumedAndUnknownOneIsNot() throws Exception {
		SSLParams sp = new SSLParams();
		sp.setResumableSessions(true);
		SSLServerSocket ss = server(sp);
		accept(ss, Peers::echo);
		SSLSocket first = connect(ss, new SSLParams());
		assertEquals("one", talk(first, "one"));
		SessionParams session = first.getSessionParams();
		first.close();

		// The server side returns its master secret so the test can check that both ends resumed
		// with the same value.
		Future<byte[]> served = accept(ss, s -> { echo(s); return s.state.masterSecret; });
		SSLParams p = new SSLParams();
		p.setSessionParams(session);
		SSLSocket again = connect(ss, p);
		assertEquals("two", talk(again, "two"));
		assertEquals(session.sessionID, again.getSessionParams().sessionID);
		// Same array object, not just equal bytes: the resumed connection takes its secret from
		// the saved SessionParams rather than deriving a new one.
		assertSame(session.masterSecret, again.state.masterSecret);
		assertArrayEquals(session.masterSecret, served.get());
		again.close();

		// A second server knows nothing of the saved session, so offering it must end in a full
		// handshake with a new ID and secret.
		SSLServerSocket other = server(new SSLParams());
		accept(other, Peers::echo);
		SSLSocket fresh = connect(other, p);
		assertEquals("three", talk(fresh, "three"));
		assertNotEquals(session.sessionID, fresh.getSessionParams().sessionID);
		assertNotSame(session.masterSecret, fresh.state.masterSecret);
		fresh.close();
	}

	@Test
	public void clientRenegotiatesWithItsOwnParams() throws Exception {
		SSLServerSocket ss = server(new SSLParams());
		// Two echoes keep one connection serving the lines sent before and after the
		// renegotiation.
		accept(ss, s -> echo(s) + echo(s));
		SSLParams p = new SSLParams();
		SSLSocket c = connect(ss, p);
		assertEquals("before", talk(c, "before"));
		byte[] keys = c.state.clientKey;
		// Renegotiates with the same params; a replaced clientKey array shows new key material was
		// made.
		c.renegotiate(p);
		assertNotSame(keys, c.state.clientKey);
		assertEquals("after", talk(c, "after"));
		c.close();
	}

	@Test
	public void serverRenegotiationIsAnsweredByTheClient() throws Exception {
		SSLParams sp = new SSLParams();
		SSLServerSocket ss = server(sp);
		accept(ss, s -> { echo(s); s.renegotiate(sp); return echo(s); });
		SSLSocket c = connect(ss, new SSLParams());
		assertEquals("before", talk(c, "before"));
		byte[] keys = c.state.clientKey;
		// Waits until the client's key array is replaced, calling available() and sleeping 10 ms
		// between checks, with no time limit.
		while (c.state.clientKey == keys) {
			c.getInputStream().available();
			Thread.sleep(10);
		}
		assertEquals("after", talk(c, "after"));
		c.close();
	}

	@Test
	public void closeWaitsForThePeersCloseNotify() throws Exception {
		SSLServerSocket ss = server(new SSLParams());
		Future<Boolean> served = accept(ss, s -> { s.awaitClose(); return s.closed; });
		SSLSocket c = connect(ss, new SSLParams());
		// Passing true makes close wait for the server's close_notify, so both sides report closed
		// afterward.
		c.close(true);
		assertTrue(c.closed);
		assertTrue(served.get());
	}

	@Test
	public void deferredAcceptHandshakesOnce() throws Exception {
		SSLServerSocket ss = server(new SSLParams());
		Future<String> served = background(() -> {
			// A socket from acceptNoHandshake has null state until performAcceptHandshake runs.
			SSLSocket s = (SSLSocket) ss.acceptNoHandshake();
			assertNull(s.state);
			s.performAcceptHandshake();
			echo(s);
			try {
				// A second call must throw IOException; its message is returned and compared on
				// the client side.
				s.performAcceptHandshake();
				return "second handshake ran";
			} catch (IOException e) {
				return e.getMessage();
			}
		});
		SSLSocket c = connect(ss, new SSLParams());
		assertEquals("late", talk(c, "late"));
		assertEquals("performAcceptHandshake() must be invoked on uninitialized sockets", served.get());
		c.close();
	}

	@Test
	public void debugTracesTheHandshakeOnlyWhenAsked() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setOut(new PrintStream(trace, true));
		try {
			// The non-debug run comes first, so the empty-trace check sees only its output before
			// debug output fills the buffer.
			for (boolean debug : new boolean[] {false, true}) {
				SSLParams p = ClientAuthTest.authParams();
				p.setDebug(debug);
				SSLServerSocket ss = server(p);
				Future<String> served = accept(ss, Peers::echo);
				SSLParams cp = params(ClientAuthTest.suite);
				cp.setDebug(debug);
				SSLSocket c = connect(ss, cp);
				assertEquals("trace", talk(c, "trace"));
				served.get();
				c.close();
				if (!debug)
					assertEquals("", trace.toString());
			}
		} finally {
			System.setOut(out);
			// Clears the static debug flag so later tests in the same JVM do not print traces.
			SSLState.debug = false;
		}
		String t = trace.toString();
		for (String s : new String[] {"V2 client hello sent", "Received Type server_hello(2)",
			"certificate_request(13), body= certTypes = {rsa_sign}, CAs = \nCN=Test CA, O=Talletix Test",
			"ClientKeyExchange sent: encrypted pre-master secret", "key block = ",
			"ChangeCipherSpec sent", "Received Type finished(20), body= md5Hash = "})
			assertTrue(s, t.contains(s));
	}
}
