/*
 * Builds a throwaway CA certificate and a user certificate with Bouncy Castle, signs a text with
 * the user key, and checks what KSign.verifySign returns as a map with success and message
 * entries. A valid signature under a CA-issued certificate succeeds. Changed text fails the
 * signature check. A certificate that the configured CA did not issue passes the signature step
 * but fails certificate validity.
 */
package kd.bos.ca;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

public class KSignTest {

	@SuppressWarnings("deprecation")
	private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X500Principal(issuer));
		gen.setSubjectDN(new X500Principal(subject));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm("SHA256withRSA");
		// generate names the BC provider, so Bouncy Castle must be registered before the first
		// call.
		return gen.generate(issuerKey, "BC");
	}

	@Test
	public void verifiesASignatureAndRefusesATamperedOne() throws Exception {
		// Registers Bouncy Castle before any certificate is generated.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair ca = kpg.generateKeyPair();
		KeyPair user = kpg.generateKeyPair();
		X509Certificate caCert = cert("CN=Test CA", ca.getPublic(), "CN=Test CA", ca.getPrivate());
		X509Certificate userCert = cert("CN=Test User", user.getPublic(), "CN=Test CA", ca.getPrivate());

		String plain = "付款 1000.00 元";
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(user.getPrivate());
		signer.update(plain.getBytes(StandardCharsets.UTF_8));
		String signData = Base64.getEncoder().encodeToString(signer.sign());
		// The public key argument is the whole Base64 DER certificate, not a bare key.
		String publicKey = Base64.getEncoder().encodeToString(userCert.getEncoded());
		Map<String, Object> caConfig = new HashMap<>();
		// The CA certificate goes in as Base64 DER under caCert1, next to a license entry.
		caConfig.put("caCert1", Base64.getEncoder().encodeToString(caCert.getEncoded()));
		caConfig.put("license", "test");

		Map<String, Object> ok = KSign.verifySign(signData, plain, publicKey, caConfig);
		// The returned message is the assertion text, so a failure shows why verification refused.
		assertEquals(String.valueOf(ok.get("message")), Boolean.TRUE, ok.get("success"));

		Map<String, Object> tampered = KSign.verifySign(signData, "付款 9000.00 元", publicKey, caConfig);
		assertEquals(Boolean.FALSE, tampered.get("success"));
		assertEquals("签名值验证失败！", tampered.get("message"));

		// A certificate its CA did not issue fails the certificate check.
		X509Certificate selfSigned = cert("CN=Test CA", user.getPublic(), "CN=Test CA", user.getPrivate());
		// The certificate holds the user's real public key, so the signature itself still
		// verifies; only the link to the CA in caCert1 fails.
		Map<String, Object> untrusted = KSign.verifySign(signData, plain,
				Base64.getEncoder().encodeToString(selfSigned.getEncoded()), caConfig);
		assertEquals(Boolean.FALSE, untrusted.get("success"));
		assertEquals("签名值验证成功！证书有效性验证失败！", untrusted.get("message"));
	}
}
