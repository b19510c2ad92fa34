package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
  Represents the SSL Version 2 and compatible V3 ClientHello message.
*/
class V2ClientHello implements Streamable {
  public ProtocolVersion version;
  public int[] cipherSpecs;
  public byte[] sessionID;
  public byte[] challenge;
  
  public SSLState state;
  
  /**
    Creates a blank V2ClientHello message, ready to accept input.
  */
  public V2ClientHello(SSLState state) {
    this.state = state;
    this.version = new ProtocolVersion();
    this.cipherSpecs = new int[0];
    this.sessionID = new byte[0];
    this.challenge = new byte[0];
  }
  
  /**
    Creates an initialized V2ClientHello message.
  */
  public V2ClientHello(short[] cipherSuites,
                       RandomBitsSource randomBitsSource,
                       SessionID sessionID,
                       SSLState state) {
    this.state = state;
    this.version = new ProtocolVersion();
    this.cipherSpecs = new int[cipherSuites.length];
    for (int i = 0; i < cipherSuites.length; i++)
      this.cipherSpecs[i] = cipherSuites[i];
    if (sessionID == null)
      this.sessionID = new byte[0];
    else
      this.sessionID = sessionID.id;
    this.challenge = Utils.toBytes(new Random(randomBitsSource));
  }
  
  /**
    Inputs this message from the given InputStream.
  */
  public void input(InputStream in) throws IOException {
    int length = ((Utils.inputByte(in) & 0x7f) << 8) | (Utils.inputByte(in) & 0xFF);
    byte[] buf = new byte[length];
    Utils.inputByteArray(buf, in);
    state.md5Handshake.update(buf);
    state.shaHandshake.update(buf);
    ByteArrayInputStream bin = new ByteArrayInputStream(buf);
    if (Utils.inputByte(bin) != 0x01) throw new IOException("Incorrect message type");
    version.input(bin);
    cipherSpecs = new int[Utils.inputShort(bin)/3];
    sessionID = new byte[Utils.inputShort(bin)];
    challenge = new byte[Utils.inputShort(bin)];
    for (int i = 0; i < cipherSpecs.length; i++)
      cipherSpecs[i] = Utils.input24bit(bin);
    Utils.inputByteArray(sessionID, bin);
    Utils.inputByteArray(challenge, bin);
  }
  
  /**
    Outputs this message to the given OutputStream.
  */
  public void output(OutputStream out) throws IOException {
    int length = length() - 2;
    out.write((length >> 8) & 0xFF | 0x80);
    out.write(length & 0xFF);
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    bout.write(0x01);
    version.output(bout);
    Utils.outputShort((short)(3 * cipherSpecs.length), bout);
    Utils.outputShort((short)sessionID.length, bout);
    Utils.outputShort((short)challenge.length, bout);
    for (int i = 0; i < cipherSpecs.length; i++)
      Utils.output24bit(cipherSpecs[i], bout);
    bout.write(sessionID);
    bout.write(challenge);
    byte[] buf = bout.toByteArray();
    state.md5Handshake.update(buf);
    state.shaHandshake.update(buf);
    out.write(buf);
  }
  
  /**
    Returns the length of this message in bytes.
  */
  public int length() {
    return 3 + version.length() +
           2 + 2 + 2 + 3 * cipherSpecs.length + sessionID.length + challenge.length;
  }
  
  /**
    Returns the Random object associated with this message,
    built from the last 32 bytes of the challenge, zero-padded on the left.
  */
  public Random getRandom() {
    byte[] buf = new byte[32];
    Utils.setArray(buf, (byte)0x00);
    System.arraycopy(challenge, Math.max(challenge.length - 32, 0),
                     buf, Math.max(32 - challenge.length, 0), Math.min(challenge.length, 32));
    Random random = new Random();
    try {
      random.input(new ByteArrayInputStream(buf));
    } catch (IOException ex) {}
    return random;
  }
  
  /**
    Returns the cipher suites included in this message,
    excluding those not supported by version 3 of the protocol.
  */
  public short[] getCipherSuites() {
    int count = 0;
    
    for (int i = 0; i < cipherSpecs.length; i++) {
      if ((cipherSpecs[i] & 0xff0000) == 0)
        count++;
    }
    
    short[] cipherSuites = new short[count];
    int n = 0;
    
    for (int i = 0; i < cipherSpecs.length; i++) {
      if ((cipherSpecs[i] & 0xff0000) == 0)
        cipherSuites[n++] = (short)cipherSpecs[i];
    }
    
    return cipherSuites;
  }
  
  /**
    Returns the SessionID object included in this message.
  */
  public SessionID getSessionID() {
    return new SessionID(sessionID);
  }
  
  /**
    Returns a String representation of this object.
  */
  public String toString() {
    String s = new String();
    
    s += "version = " + version + ", ";
    s += "cipherSpecs = " + cipherSpecs.length + " {";
    for (int i = 0; i < cipherSpecs.length; i++) {
      s += Integer.toString(cipherSpecs[i], 16);
      if (i < cipherSpecs.length - 1)
        s += ", ";
      else
        s += "}, ";
    }
    s += "sessionID = " + sessionID.length + " " + Utils.toHexString(sessionID) + ", ";
    s += "challenge = " + challenge.length + " " + Utils.toHexString(challenge);
    
    return s;
  }
}
