/*
 * Encodes the empty server hello done message: only a 24-bit length of zero, so its total length
 * is always 3 bytes.
 */
package talletix.SSL;

import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ServerHelloDone extends HandshakeMessage {
    public void output(OutputStream o) throws IOException
    {
        Utils.output24bit(0, o);
    }

    public void input(InputStream in) throws IOException
    {
        Utils.input24bit(in);
    }

    public int length()
    {
        return 3;
    }

    public String toString()
    {
        return "";
    }
}
