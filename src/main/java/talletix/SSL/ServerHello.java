/*
 * Reads and writes the server hello body: a 24-bit length, the protocol version, the server
 * random, the session ID, a two-byte cipher suite and a one-byte compression method. The
 * no-argument constructor creates empty parts for input to fill; the other builds an outgoing
 * hello with a fresh random.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ServerHello extends HandshakeMessage {
    public ProtocolVersion version = new ProtocolVersion();
    public Random          random;
    public SessionID       sessionID;
    public short       cipherSuite;
    public byte        compressionMethod; 

    public ServerHello() 
    {
        random = new Random(); 
        sessionID = new SessionID();
    }

    public ServerHello(short cipherSuite, SessionID sessionID, RandomBitsSource rng)
    {
        random = new Random(rng);
        this.sessionID = sessionID;
        this.cipherSuite = cipherSuite;
        compressionMethod = 0; // no_compression
    }

    public void output(OutputStream o) throws IOException
    {
        // length() counts the 3-byte length field itself, so the value written leaves it out.
        Utils.output24bit(length()-3, o);
        version.output(o);
        random.output(o);
        sessionID.output(o);
        Utils.outputShort(cipherSuite, o);
        o.write(compressionMethod);
    }

    public void input(InputStream in) throws IOException
    {
        // The length is read and discarded; each field is parsed by its own encoding.
        Utils.input24bit(in);
        version.input(in);
        random.input(in);
        sessionID.input(in);
        cipherSuite = Utils.inputShort(in);
        compressionMethod = Utils.inputByte(in);
    }

    public int length()
    {
        return 3 + version.length() + random.length() + sessionID.length()
            + 2 + 1;
    }

    public String toString()
    {
        return "Version = " + version
            + ", sessionID = " + sessionID
            + ", cipherSuite = " + cipherSuite
            + ", compressionMethod = " + compressionMethod
            + ", random = " + random;
    }
}
