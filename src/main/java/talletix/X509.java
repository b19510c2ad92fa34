package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import hal.math.Bignum;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

/**
 * An X.509 certificate with an RSA key, signed with md5WithRSAEncryption
 * or sha1WithRSAEncryption. It keeps its DER bytes and the parts needed
 * to verify it against its issuer.
 **/

public class X509
{
	// PKCS #1 object identifiers
	static final int[]	rsaEncryption	= {1,2,840,113549,1,1,1};
	static final int[]	md5WithRSA		= {1,2,840,113549,1,1,4};
	static final int[]	sha1WithRSA		= {1,2,840,113549,1,1,5};

	public X500Name		issuer = new X500Name(), subject = new X500Name();
	public Date			notBefore, notAfter;

	byte[]			der, tbsCertificate, signature;
	int[]			signatureAlgorithm;
	RSAPublicKey	key;
	X509			issuerCertificate;


	/**
	 * Reads one DER encoded certificate from the stream, no more.
	 **/

	public X509(InputStream is)
		throws KeyManagementException
	{
		try {
			ASN1Header head = new ASN1Header();
			der = head.inputValue(is);
			InputStream bis = body(der, head);

			tbsCertificate = head.inputValue(bis);
			InputStream tbs = body(tbsCertificate, head);
			signatureAlgorithm = inputAlgorithm(bis);
			head.input(bis);
			signature = ASN1Utils.inputASN1BitString(head, bis);

			head.input(tbs);
			if ( head.tagClass == 2 )
			{
				// explicit version, then the serial number
				head.readBody(tbs);
				head.input(tbs);
			}
			head.readBody(tbs);
			inputAlgorithm(tbs);
			issuer.input(tbs);

			head.input(tbs);	// validity
			head.input(tbs);
			notBefore = ASN1Utils.inputASN1Date(head, tbs);
			head.input(tbs);
			notAfter = ASN1Utils.inputASN1Date(head, tbs);

			subject.input(tbs);

			head.input(tbs);	// SubjectPublicKeyInfo
			if ( !Arrays.equals(inputAlgorithm(tbs), rsaEncryption) )
				throw new KeyManagementException("Not an RSA key");
			head.input(tbs);
			InputStream ks = new ByteArrayInputStream(
				ASN1Utils.inputASN1BitString(head, tbs));
			head.input(ks);		// RSAPublicKey SEQUENCE
			head.input(ks);
			Bignum modulus = ASN1Utils.inputASN1Integer(head, ks);
			head.input(ks);
			key = new RSAPublicKey(modulus, ASN1Utils.inputASN1Integer(head, ks));
		}
		catch (IOException e)
		{
			throw new KeyManagementException("Bad certificate: " + e);
		}
	}


	/**
	 * A stream over the body of the value whose DER bytes are given.
	 **/

	static InputStream body(byte[] value, ASN1Header head)
	{
		return new ByteArrayInputStream(value,
			value.length - head.bodyLength, head.bodyLength);
	}


	/**
	 * Reads an AlgorithmIdentifier, returning its object identifier
	 * (the parameters are skipped).
	 **/

	static int[] inputAlgorithm(InputStream is)
		throws IOException
	{
		ASN1Header head = new ASN1Header();
		InputStream bis = body(head.inputValue(is), head);
		head.input(bis);
		return ASN1Utils.inputASN1ObjectID(head, bis);
	}


	public int length()
	{
		return der.length;
	}

	public void output(OutputStream os)
		throws IOException
	{
		os.write(der);
	}

	public void setIssuerCertificate(X509 issuer)
	{
		issuerCertificate = issuer;
	}

	public RSAPublicKey getKey()
	{
		return key;
	}


	/**
	 * Checks the signature with the issuer's key (its own when there is
	 * no issuer) and that today lies within the validity period.
	 **/

	public boolean verify()
		throws AuthenticationException, KeyManagementException
	{
		MessageDigest md;
		if ( Arrays.equals(signatureAlgorithm, md5WithRSA) ) md = new MD5();
		else if ( Arrays.equals(signatureAlgorithm, sha1WithRSA) ) md = new SHA();
		else throw new KeyManagementException("Unknown signature algorithm");
		md.update(tbsCertificate);
		md.computeCurrent();

		RSApkcs1 rsa = new RSApkcs1();
		rsa.setDecryptionKey( (issuerCertificate == null ? this
			: issuerCertificate).key );
		try {
			// DigestInfo ::= SEQUENCE { AlgorithmIdentifier, OCTET STRING }
			InputStream is = new ByteArrayInputStream(rsa.decrypt(signature));
			ASN1Header head = new ASN1Header();
			head.input(is);
			inputAlgorithm(is);
			head.input(is);
			if ( !md.isEqual(ASN1Utils.inputASN1OctetString(head, is)) )
				return false;
		}
		catch (CoderException e) { return false; }
		catch (IOException e) { return false; }

		Date now = new Date();
		return !now.before(notBefore) && !now.after(notAfter);
	}


	/**
	 * The MD5 hash of the DER encoding.
	 **/

	public byte[] getFingerprint()
	{
		MD5 md = new MD5();
		md.update(der);
		md.computeCurrent();
		return md.digestBits;
	}


	public String toString()
	{
		return "subject = " + subject + ", issuer = " + issuer;
	}
}
