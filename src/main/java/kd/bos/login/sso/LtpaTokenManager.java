package kd.bos.login.sso;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.tenant.LptaParameter;

/**
 * Checks an LTPA token (version 1) with the tenant's LTPA secret of the management centre. The token is
 * Base64 of: header 00 01 02 03, creation and expiry time (8 hex digits each, seconds), the user name,
 * and the SHA-1 digest of all before it followed by the secret.
 */
public class LtpaTokenManager {

	private static final byte[] HEADER = { 0, 1, 2, 3 };

	private static final int DIGEST_LENGTH = 20;

	public static boolean verifyToken(Account account, String token, String user) {
		LptaParameter parameter = LoginMCService.create().getLptaParameter(account);
		if (parameter == null || parameter.getSecret() == null) {
			return false;
		}
		byte[] data = Base64.decodeBase64(token);
		if (data.length <= HEADER.length + 16 + DIGEST_LENGTH || !Arrays.equals(HEADER, Arrays.copyOf(data, HEADER.length))) {
			return false;
		}
		int signedLength = data.length - DIGEST_LENGTH;
		byte[] secret = Base64.decodeBase64(parameter.getSecret());
		byte[] digest;
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(data, 0, signedLength);
			digest = sha.digest(secret);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		if (!MessageDigest.isEqual(digest, Arrays.copyOfRange(data, signedLength, data.length))) {
			return false;
		}
		long expires = Long.parseLong(new String(data, 12, 8, StandardCharsets.US_ASCII), 16);
		if (expires * 1000L < System.currentTimeMillis()) {
			return false;
		}
		// LMBCS agrees with ISO-8859-1 for the names this reads
		Charset charset = "1".equals(parameter.getIslmbcsencode()) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
		return new String(data, 20, signedLength - 20, charset).equals(user);
	}
}
