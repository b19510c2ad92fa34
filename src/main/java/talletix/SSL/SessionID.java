/*
 * Session identifier of up to 32 bytes, written as a one-byte length followed by the bytes.
 * Equality and hashing depend on the bytes, so equal IDs match as Hashtable keys. New IDs are 32
 * bytes: the current time in seconds, encoded by Utils.wordToBytes, then 28 bytes from the random
 * source.
 */
package talletix.SSL;

import talletix.MessageDigest;
import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SessionID implements Streamable {
    public byte[] id;

    public SessionID()
    {
        id = new byte[0];
    }

    public SessionID(RandomBitsSource rbs)
    {
        id = new byte[32];
        System.arraycopy(Utils.wordToBytes((int)(System.currentTimeMillis()/1000)), 0, id, 0, 4);
        byte[] random = new byte[28];
        rbs.randomBytes(random);
        System.arraycopy(random, 0, id, 4, 28);
    }

    /**
     * Keeps the caller's array instead of copying it.
     */
    public SessionID(byte[] id)
    {
        this.id = id;
    }

    public void output(OutputStream o) throws IOException
    {
        o.write(id.length);
        o.write(id);
    }

    public void input(InputStream in) throws IOException
    {
        // Masking maps the byte to 0 to 255 before the limit check, so 0xC8 reads as 200 and is
        // rejected.
        int len = Utils.inputByte(in) & 0xFF;
        if (len > 32)
            throw new IOException("Session ID too long: " + len);
        id = new byte[len];
        Utils.inputByteArray(id, in);
    }

    public int length()
    {
        return 1 + id.length;
    }

    public String toString()
    {
        return "Length = " + id.length + " " + Utils.toHexString(id);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof SessionID))  return false;
        return MessageDigest.isEqual(id, ((SessionID)o).id);
    }

    public int hashCode() 
    {
        int s = 0;
        for (int i = 0; i < id.length; i++) {
            // Each byte is sign-extended to an int before the XOR; equal id contents always give
            // equal hashes, consistent with equals.
            s = Utils.rotl(s, 8) ^ id[i];
        }
        return s;
    }
}
