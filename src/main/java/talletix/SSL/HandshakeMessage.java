package talletix.SSL;

import talletix.Streamable;

/**
 * The body of a handshake message; each body writes and reads its own
 * 24-bit length first.
 */
public abstract class HandshakeMessage implements Streamable {
}
