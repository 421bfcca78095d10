// Stand-in for the CA vendor SDK (cn.topca.api.cert, not on Maven Central), written from KSign's
// calls, over java.security: parse a Base64 X.509 certificate, verify a raw signature with its
// public key, and check the certificate (validity dates, issued by a CA given to TCA.config).
package cn.topca.api.cert;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Certificate {

	private final X509Certificate cert;

	/**
	 * The certificate as Base64 DER, or PEM text.
	 */
	public Certificate(String base64) throws CertApiException {
		this.cert = parse(base64, "CERT_INVALID");
	}

	static X509Certificate parse(String text, String errorCode) throws CertApiException {
		try {
			String b64 = text.replaceAll("-----[A-Z ]+-----", "");
			byte[] der = java.util.Base64.getMimeDecoder().decode(b64);
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			throw new CertApiException(errorCode, e);
		}
	}

	/**
	 * Whether signature is the SHA-256 signature of data by this certificate's key (RSA, EC or
	 * DSA).
	 */
	public boolean verifyRaw(byte[] signature, byte[] data) throws CertApiException {
		PublicKey key = cert.getPublicKey();
		String alg = "EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm();
		try {
			Signature verifier = Signature.getInstance("SHA256with" + alg);
			verifier.initVerify(key);
			verifier.update(data);
			return verifier.verify(signature);
		} catch (java.security.SignatureException e) {
			return false;
		} catch (Exception e) {
			throw new CertApiException("CERT_KEY_UNSUPPORTED", e);
		}
	}

	/**
	 * Within its validity dates and signed by one of the trusted CAs.
	 */
	public boolean verify() throws CertApiException {
		try {
			cert.checkValidity();
		} catch (Exception e) {
			return false;
		}
		for (X509Certificate ca : TCA.getTrustedCAs()) {
			if (!ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				continue;
			}
			try {
				cert.verify(ca.getPublicKey());
				return true;
			} catch (Exception e) {
				// not signed by this CA
			}
		}
		return false;
	}
}
