package talletix.SSL;

import talletix.AuthenticationException;
import talletix.KeyManagementException;
import talletix.MessageDigest;
import talletix.RSAPrivateKey;
import talletix.RSAPublicKey;
import talletix.Utils;
import talletix.X509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>SSLCertificate</code> represents an SSL/TLS X509 Certificate
 * message. It tracks a chain of certificates and verifies it on input.
 * It can output and input a vector of certificates from a stream.
 * There is no provision for using Certificate Revocation Lists (CRLs).
 *
 */

public class SSLCertificate extends HandshakeMessage {
	/** 
	 * A vector of certificates, the first should be the key holder's
	 * certificate and the rest whatever is needed to authenticate it. The
	 * final certificate should be that of the site root CA, as a minimum.
	 */
	public Vector certificateList;

	/** 
	 * The state information for the connection used has
	 * details of the flags etc.
	 */
	public SSLState state;
	public RSAPrivateKey privateKey;

	/**
	 * The simple constructor
	 */
	public SSLCertificate() { this(null); }

	public SSLCertificate(SSLState state) {
		this.state = state;
		certificateList = new Vector();
	}

	/**
	 * Output the certificates
	 */
	public void output (OutputStream stream) throws IOException {
		// output lengths
		Utils.output24bit(length()-3, stream);
		Utils.output24bit(length()-6, stream);
		Enumeration e = certificateList.elements();
		while (e.hasMoreElements()) {
			X509 cert = (X509) e.nextElement();
			Utils.output24bit(cert.length(), stream);
			cert.output(stream);
		}
	}

	public void input (InputStream stream) throws IOException {
		Utils.input24bit(stream);
		// collect in an array and store
		byte[] chain = new byte[Utils.input24bit(stream)];
		Utils.inputByteArray(chain, stream);
		ByteArrayInputStream bais = new ByteArrayInputStream(chain);
		while (bais.available() > 0) {
			Utils.input24bit(bais);
			// you never know how bad the other party is!
			try {
			 X509 cert = new X509(bais);
			 certificateList.addElement (cert);
			} catch (KeyManagementException e) {
			 // fatal alert, bad certificate
			 state.socket.sendAlert (2, 42);
			 state.socket.abort();
			 throw new IOException (e.toString());
			}
		}
		// now check that they are valid
		verify();
	}

	public void verify() throws IOException {
		for (int i=0; i<certificateList.size(); i++) {
			X509 thisCert = (X509) certificateList.elementAt(i);
			// if not root set issuer
			if (i != certificateList.size()-1) {
				thisCert.setIssuerCertificate(
				(X509) certificateList.elementAt(i+1));
			}
			else
			     thisCert.setIssuerCertificate(null);
			try {
				if (!thisCert.verify()) {
			     state.socket.sendAlert(2, 42);
			     state.socket.abort();
			     throw new IOException ("Certificate "+
			         thisCert+" is invalid");
				}
				else if (SSLState.debug)
			      SSLState.println ("Certificate "+thisCert+" is valid");
			} catch (AuthenticationException e) {
			state.socket.sendAlert(2, 42);
			state.socket.abort();
			throw new IOException (e.toString());
			} catch (KeyManagementException e) {
			 state.socket.sendAlert (2, 42);
			 state.socket.abort();
			 throw new IOException (e.toString());
			}
		}
	}

	public int length() {
		// two 3-byte lengths, then a 3-byte length and content per certificate
		int length = 6;
		Enumeration e = certificateList.elements();
		while (e.hasMoreElements())
			length += 3+((X509) e.nextElement()).length();
		return length;
	}

	public String toString() {
		StringBuffer result = new StringBuffer(
			certificateList.size() + " certificate(s):\n");
		Enumeration e = certificateList.elements();
		while (e.hasMoreElements()) {
			X509 cert = (X509) e.nextElement();
			result.append("  "+cert+"\n");
		}
		return result.toString();
	}

	/**
	 * Get the X.509 public key from the first certificate in the chain
	 * @return the RSA public key from the certificate
	 */
	public RSAPublicKey getPublicKey () {
		return ((X509) certificateList.elementAt(0)).getKey();
	}

	/**
	 * Get the private key belonging to this certificate chain
	 * @return the stored RSA private key
	 */
	public RSAPrivateKey getPrivateKey () {
		return privateKey;
	}

	/**
	 * Return the highest level certificate in the chain
	 */
	public X509 rootCA () {
		return (X509) certificateList.elementAt
		    (certificateList.size()-1);
	}

	/**
	 * Check whether a valid root CA
	 */
	public boolean rootCAvalid (byte[][] fingerprints) {
		for (int i=0; i<fingerprints.length; i++)
			if (MessageDigest.isEqual(rootCA().getFingerprint(),
			    fingerprints[i]))
			    	return true;
		return false;
	}

	/**
	 * Use the list of valid root CAs in state.params.rootCAfingerprints
	 */
	public boolean rootCAvalid () {
		return rootCAvalid (state.params.rootCAfingerprints);
	}
}
