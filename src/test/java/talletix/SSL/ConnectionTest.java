/*
 * Tests a connection end to end with default settings, then drives SSLState, GenericCipher and the
 * key-exchange messages directly, without sockets. The direct tests give a client state and a
 * server state the same randoms and master secret, so each side's write keys match the other's
 * read keys.
 */
package talletix.SSL;

import static org.junit.Assert.*;

import talletix.SimpleRandomBitsSource;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Future;

public class ConnectionTest extends Peers {

	@Test
	public void defaultConnectionCarriesDataBothWaysAndCloses() throws Exception {
		SSLServerSocket ss = new SSLServerSocket(0);
		Future<Integer> served = accept(ss, s -> {
			byte[] buf = new byte[40000];
			new DataInputStream(s.getInputStream()).readFully(buf);
			s.getOutputStream().write(buf);
			// After echoing, one more read waits for the client's close and should see -1.
			return s.getInputStream().read();
		});
		SSLSocket c = new SSLSocket("localhost", ss.getLocalPort());
		byte[] sent = new byte[40000];
		new java.util.Random(1).nextBytes(sent);
		c.getOutputStream().write(sent);
		byte[] back = new byte[40000];
		new DataInputStream(c.getInputStream()).readFully(back);
		assertArrayEquals(sent, back);
		// With no suites set, the two ends settle on anonymous Diffie-Hellman with 3DES.
		assertEquals(SSLParams.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA, c.getSessionParams().cipherSuite);
		c.close();
		assertEquals(-1, (int) served.get());
	}

	/** Records written by one side's keys read back on the other's, padded to the block */
	@Test
	public void recordsAreProtectedWithMacAndPadding() throws Exception {
		SSLState client = new SSLState(null, true), server = new SSLState(null, false);
		server.clientRandom = client.clientRandom;
		client.serverRandom = server.serverRandom;
		// Copying the randoms across and sharing one 48-byte secret is what makes computeSecrets
		// derive matching keys on both sides.
		client.masterSecret = server.masterSecret = new byte[48];
		for (short suite : new short[] {0x0A, 0x04, 0x02}) {
			for (SSLState st : new SSLState[] {client, server}) {
				st.currentCS = new CipherSpec(suite);
				st.computeSecrets();
				st.enableWriteCipher();
				st.enableReadCipher();
			}
			for (int len : new int[] {0, 7, 100}) {
				byte[] plain = new byte[len];
				GenericCipher out = new GenericCipher(new ContentType(23), plain, client);
				int body = len + CipherSpec.hashSize[client.writeMACalg];
				// 0x0A uses 3DES with 8-byte blocks, so the body grows to the next multiple of 8
				// with at least one pad byte: 7 bytes plus a 20-byte SHA MAC is 27, padded to 32.
				// The stream suites add no padding.
				assertEquals(suite == 0x0A ? (body / 8 + 1) * 8 : body, out.length() - 2);
				GenericCipher in = new GenericCipher(new ContentType(23), server);
				in.input(new ByteArrayInputStream(talletix.Utils.toBytes(out)));
				assertArrayEquals(plain, in.content);
			}
		}
	}

	@Test
	public void changedHandshakeFailsTheFinishedCheck() throws Exception {
		SSLParams p = params(SSLParams.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA);
		p.setUseV2Hello(false);
		SSLServerSocket ss = server(p);
		Future<Object> served = accept(ss, s -> null);
		SSLParams cp = new SSLParams();
		cp.setUseV2Hello(false);
		cp.setClientCipherSuites(new short[] {0x1B, 0x1A});
		// the client's second suite, which the server does not choose
		int port = proxy(ss, (type, body) -> { if (type == 22 && body[0] == 1) body[44] ^= 3; });
		try {
			new SSLSocket("localhost", port, cp);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("handshake_failure(40)"));
		}
		try {
			served.get();
			fail();
		} catch (java.util.concurrent.ExecutionException e) {
			assertTrue(e.getCause().getMessage().contains("Finished"));
		}
	}

	@Test
	public void diffieHellmanSidesAgreeOnThePreMasterSecret() throws Exception {
		SimpleRandomBitsSource rng = new SimpleRandomBitsSource();
		SSLState client = new SSLState(null, true), server = new SSLState(null, false);
		client.currentCS = server.currentCS = new CipherSpec((short) 0x1B);
		ServerKeyExchange sent = new ServerKeyExchange(rng, true, server);
		ServerKeyExchange got = new ServerKeyExchange(rng, false, client);
		got.input(new ByteArrayInputStream(talletix.Utils.toBytes(sent)));
		ClientKeyExchange cke = new ClientKeyExchange(got, rng, client);
		ClientKeyExchange read = new ClientKeyExchange(sent, server);
		read.input(new ByteArrayInputStream(talletix.Utils.toBytes(cke)));
		assertArrayEquals(cke.preMasterSecret(), read.preMasterSecret());
		// A second exchange built from the same received parameters gives a different secret, so
		// the client's part is fresh each time.
		assertFalse(Arrays.equals(cke.preMasterSecret(), new ClientKeyExchange(got, rng, client).preMasterSecret()));
	}
}
