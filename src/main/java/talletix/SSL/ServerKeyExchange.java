/*
 * Builds, writes and parses the server key exchange message. On the sending side, the constructor
 * loads a prime p from one of two built-in tables, chosen by whether the current cipher spec is
 * exportable. It sets g to 2 and creates a DiffieHellman whose own value becomes gx, and output
 * writes p, g and gx. On the receiving side, input reads either p, g and gx or an RSA modulus and
 * exponent followed by a signature checked against the server certificate. The shared SSLState
 * supplies the cipher spec, randoms, certificate and socket, so it must be populated before input
 * runs.
 */
package talletix.SSL;

import talletix.CipherException;
import talletix.CoderException;
import talletix.DiffieHellman;
import talletix.DigestOutputStream;
import talletix.MD5;
import talletix.NullOutputStream;
import talletix.RSAPublicKey;
import talletix.RSApkcs1;
import talletix.RandomBitsSource;
import talletix.SHA;
import talletix.Utils;

import hal.math.Bignum;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ServerKeyExchange extends HandshakeMessage {
    SSLState           state;
    public Biguint         p, g, gx;
    public DiffieHellman   dh;
    
    /**
     * Set only by input when currentCS.keyExchange is not 2; null otherwise.
     */
    public Biguint         modulus;        // for RSA key exchange
    public Biguint         exponent;

    public RandomBitsSource rbs;
    static byte[] pBits = {0x00,
                           0x00, /* length, filled in below */
                           (byte)0xDB,(byte)0x1C,(byte)0x5B,(byte)0x3E,(byte)0x6D,(byte)0x33, 
                           (byte)0x7B,(byte)0x21,(byte)0xD0,(byte)0x20,(byte)0x58,(byte)0xC9, 
                           (byte)0x16,(byte)0x86,(byte)0x45,(byte)0x26,(byte)0x07,(byte)0x75, 
                           (byte)0xB1,(byte)0x0C,(byte)0x7E,(byte)0x3F,(byte)0x5D,(byte)0x5D, 
                           (byte)0x8E,(byte)0xE4,(byte)0x1A,(byte)0x8D,(byte)0xF4,(byte)0x61, 
                           (byte)0xEE,(byte)0xEB,(byte)0x9C,(byte)0x28,(byte)0x38,(byte)0x87, 
                           (byte)0x83,(byte)0x5F,(byte)0x22,(byte)0xF0,(byte)0xC8,(byte)0x96, 
                           (byte)0x65,(byte)0x3C,(byte)0xDA,(byte)0x16,(byte)0xF5,(byte)0xB5, 
                           (byte)0x69,(byte)0xE4,(byte)0xDA,(byte)0x66,(byte)0x59,(byte)0xF0, 
                           (byte)0x02,(byte)0x32,(byte)0x27,(byte)0xEE,(byte)0x57,(byte)0x70, 
                           (byte)0x3D,(byte)0x73,(byte)0x54,(byte)0xF7};
    
    static {
        // Stores the count of bytes after the two-byte prefix, here 64 out of 66. The cast keeps
        // only the low byte and the first prefix byte stays 0, so this table must hold fewer than
        // 256 bytes after the prefix.
        pBits[1] = (byte)(pBits.length-2);
    }

    // the 2048-bit group ffdhe2048 (RFC 7919) for the suites that are not
    // export; export suites keep the prime above, in their 512-bit limit
    static byte[] pBits2048 = {0x01, 0x00, /* length */
                           (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
                           (byte)0xAD,(byte)0xF8,(byte)0x54,(byte)0x58,(byte)0xA2,(byte)0xBB,(byte)0x4A,(byte)0x9A,
                           (byte)0xAF,(byte)0xDC,(byte)0x56,(byte)0x20,(byte)0x27,(byte)0x3D,(byte)0x3C,(byte)0xF1,
                           (byte)0xD8,(byte)0xB9,(byte)0xC5,(byte)0x83,(byte)0xCE,(byte)0x2D,(byte)0x36,(byte)0x95,
                           (byte)0xA9,(byte)0xE1,(byte)0x36,(byte)0x41,(byte)0x14,(byte)0x64,(byte)0x33,(byte)0xFB,
                           (byte)0xCC,(byte)0x93,(byte)0x9D,(byte)0xCE,(byte)0x24,(byte)0x9B,(byte)0x3E,(byte)0xF9,
                           (byte)0x7D,(byte)0x2F,(byte)0xE3,(byte)0x63,(byte)0x63,(byte)0x0C,(byte)0x75,(byte)0xD8,
                           (byte)0xF6,(byte)0x81,(byte)0xB2,(byte)0x02,(byte)0xAE,(byte)0xC4,(byte)0x61,(byte)0x7A,
                           (byte)0xD3,(byte)0xDF,(byte)0x1E,(byte)0xD5,(byte)0xD5,(byte)0xFD,(byte)0x65,(byte)0x61,
                           (byte)0x24,(byte)0x33,(byte)0xF5,(byte)0x1F,(byte)0x5F,(byte)0x06,(byte)0x6E,(byte)0xD0,
                           (byte)0x85,(byte)0x63,(byte)0x65,(byte)0x55,(byte)0x3D,(byte)0xED,(byte)0x1A,(byte)0xF3,
                           (byte)0xB5,(byte)0x57,(byte)0x13,(byte)0x5E,(byte)0x7F,(byte)0x57,(byte)0xC9,(byte)0x35,
                           (byte)0x98,(byte)0x4F,(byte)0x0C,(byte)0x70,(byte)0xE0,(byte)0xE6,(byte)0x8B,(byte)0x77,
                           (byte)0xE2,(byte)0xA6,(byte)0x89,(byte)0xDA,(byte)0xF3,(byte)0xEF,(byte)0xE8,(byte)0x72,
                           (byte)0x1D,(byte)0xF1,(byte)0x58,(byte)0xA1,(byte)0x36,(byte)0xAD,(byte)0xE7,(byte)0x35,
                           (byte)0x30,(byte)0xAC,(byte)0xCA,(byte)0x4F,(byte)0x48,(byte)0x3A,(byte)0x79,(byte)0x7A,
                           (byte)0xBC,(byte)0x0A,(byte)0xB1,(byte)0x82,(byte)0xB3,(byte)0x24,(byte)0xFB,(byte)0x61,
                           (byte)0xD1,(byte)0x08,(byte)0xA9,(byte)0x4B,(byte)0xB2,(byte)0xC8,(byte)0xE3,(byte)0xFB,
                           (byte)0xB9,(byte)0x6A,(byte)0xDA,(byte)0xB7,(byte)0x60,(byte)0xD7,(byte)0xF4,(byte)0x68,
                           (byte)0x1D,(byte)0x4F,(byte)0x42,(byte)0xA3,(byte)0xDE,(byte)0x39,(byte)0x4D,(byte)0xF4,
                           (byte)0xAE,(byte)0x56,(byte)0xED,(byte)0xE7,(byte)0x63,(byte)0x72,(byte)0xBB,(byte)0x19,
                           (byte)0x0B,(byte)0x07,(byte)0xA7,(byte)0xC8,(byte)0xEE,(byte)0x0A,(byte)0x6D,(byte)0x70,
                           (byte)0x9E,(byte)0x02,(byte)0xFC,(byte)0xE1,(byte)0xCD,(byte)0xF7,(byte)0xE2,(byte)0xEC,
                           (byte)0xC0,(byte)0x34,(byte)0x04,(byte)0xCD,(byte)0x28,(byte)0x34,(byte)0x2F,(byte)0x61,
                           (byte)0x91,(byte)0x72,(byte)0xFE,(byte)0x9C,(byte)0xE9,(byte)0x85,(byte)0x83,(byte)0xFF,
                           (byte)0x8E,(byte)0x4F,(byte)0x12,(byte)0x32,(byte)0xEE,(byte)0xF2,(byte)0x81,(byte)0x83,
                           (byte)0xC3,(byte)0xFE,(byte)0x3B,(byte)0x1B,(byte)0x4C,(byte)0x6F,(byte)0xAD,(byte)0x73,
                           (byte)0x3B,(byte)0xB5,(byte)0xFC,(byte)0xBC,(byte)0x2E,(byte)0xC2,(byte)0x20,(byte)0x05,
                           (byte)0xC5,(byte)0x8E,(byte)0xF1,(byte)0x83,(byte)0x7D,(byte)0x16,(byte)0x83,(byte)0xB2,
                           (byte)0xC6,(byte)0xF3,(byte)0x4A,(byte)0x26,(byte)0xC1,(byte)0xB2,(byte)0xEF,(byte)0xFA,
                           (byte)0x88,(byte)0x6B,(byte)0x42,(byte)0x38,(byte)0x61,(byte)0x28,(byte)0x5C,(byte)0x97,
                           (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};

    /**
     * keyExchange true prepares this side's Diffie-Hellman values for output; false leaves p, g
     * and gx empty for input to fill. Both branches create p, g and gx, so input and length can
     * use them either way, but only the true branch creates dh.
     */
    public ServerKeyExchange(RandomBitsSource rbs, boolean keyExchange, SSLState state)
    {
        this.state = state;
        this.rbs = rbs;
        if (keyExchange) {
            p = new Biguint();
            try {
                p.input(new ByteArrayInputStream(state.currentCS.isExportable ? pBits : pBits2048));
            } catch (IOException e) {}
            g = new Biguint(2);
            dh = new DiffieHellman(p.val, g.val, this.rbs);
            // gx is the value this side sends; the peer's counterpart arrives through
            // preMasterSecret.
            gx = new Biguint(dh.myValue());
        }
        else {
            p = new Biguint();
            g = new Biguint();
            gx = new Biguint(); 
        }
    }

    public void output(OutputStream o) throws IOException
    {
        // Only p, g and gx are written; the RSA fields and signature handled by input are never
        // output. length() counts the same three values plus the 3-byte header.
        Utils.output24bit(length()-3, o);
        p.output(o);
        g.output(o);
        gx.output(o);
    }

    public void input(InputStream in) throws IOException
    {
        // The 24-bit length is not checked; how much is read depends only on
        // currentCS.keyExchange.
        Utils.input24bit(in);
        if (state.currentCS.keyExchange == 2)  {
            p.input(in);
            g.input(in);
            gx.input(in);
        }
        else {
            modulus = new Biguint();
            exponent = new Biguint();
            modulus.input(in);
            exponent.input(in);
            // The signature has a two-byte length prefix and is verified immediately, before input
            // returns.
            byte[] signature = new byte[Utils.inputShort(in)];
            Utils.inputByteArray(signature, in);
            verifySignature(signature);
        }
    }

    public int length()
    {
        return 3 + p.length() + g.length() + gx.length();
    }
        
    /**
     * Combines dh with the peer's gx into the shared value, returned as Biguint bytes. dh exists
     * only when the constructor ran with keyExchange true, so this belongs to the side that
     * generated the parameters.
     */
    public byte[] preMasterSecret(ClientKeyExchange cke)
    {
        Bignum z = dh.getKey(cke.gx.val);
        return (new Biguint(z)).toByteArray();
    }

    public String toString()
    {
        // Same branch as input, so the text shows whichever set of fields was read.
        if (state.currentCS.keyExchange == 2)
            return "p = " + p 
                + ", g = " + g 
                + ", gx = " + gx
                + ", dh = " + dh;
        else
            return "modulus = " + modulus
                + ", exponent = " + exponent;
    }

    /**
     * Rebuilds the signed data by streaming client random, server random, modulus and exponent
     * into an MD5 digest and, separately, a SHA digest. NullOutputStream discards the bytes
     * themselves. The signature is decrypted with the server certificate's public key and must
     * begin with the 16-byte MD5 hash followed by the 20-byte SHA hash. Both randoms and
     * serverCert must already be set on the state.
     */
    void verifySignature(byte[] signature) throws IOException
    {
        DigestOutputStream md5Stream = new DigestOutputStream(new NullOutputStream(), new MD5());
        state.clientRandom.output(md5Stream);
        state.serverRandom.output(md5Stream);
        modulus.output(md5Stream);
        exponent.output(md5Stream);
        md5Stream.computeCurrent();
        DigestOutputStream shaStream = new DigestOutputStream(new NullOutputStream(), new SHA());
        state.clientRandom.output(shaStream);
        state.serverRandom.output(shaStream);
        modulus.output(shaStream);
        exponent.output(shaStream);
        shaStream.computeCurrent();
        try {
            RSApkcs1 rsa = new RSApkcs1();
            rsa.setDecryptionKey(state.serverCert.getPublicKey());
            byte[] signaturePlain = rsa.decrypt(signature);
            ByteArrayInputStream bistream = new ByteArrayInputStream(signaturePlain);
            byte[] md5Hash = new byte[16];
            byte[] shaHash = new byte[20];
            Utils.inputByteArray(md5Hash, bistream);
            Utils.inputByteArray(shaHash, bistream);
            if (!md5Stream.getMessageDigest().isEqual(md5Hash) ||
                !shaStream.getMessageDigest().isEqual(shaHash))
                throw new CipherException("Invalid signature");
        } catch (CoderException e) {
            // On a decoding failure the peer gets an alert and the socket is aborted before the
            // IOException is thrown, so the connection ends as well as the call failing.
            state.socket.sendAlert(2, 40);
            state.socket.abort();
            throw new IOException(e.toString());
        }
    }

    /**
     * Only meaningful after input took the RSA path; otherwise modulus and exponent are null and
     * this throws.
     */
    public RSAPublicKey getPublicKey() 
    {
        return new RSAPublicKey(modulus.val, exponent.val);
    }
}
