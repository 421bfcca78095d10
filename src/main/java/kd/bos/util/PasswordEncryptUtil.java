package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/**
 * Checks a password against a salted stored digest: Base64 of an 8-byte salt followed by
 * SHA-256(salt + UTF-8 password).
 */
public class PasswordEncryptUtil {

	private static final int SALT_LENGTH = 8;

	/**
	 * False for null input or a stored value not in this form.
	 */
	public static boolean authenticate(String storedPassword, String password) {
		if (storedPassword == null || password == null) {
			return false;
		}
		try {
			byte[] stored = Base64.getDecoder().decode(storedPassword);
			if (stored.length <= SALT_LENGTH) {
				return false;
			}
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(stored, 0, SALT_LENGTH);
			byte[] digest = md.digest(password.getBytes(StandardCharsets.UTF_8));
			return MessageDigest.isEqual(digest, Arrays.copyOfRange(stored, SALT_LENGTH, stored.length));
		} catch (Exception e) {
			return false;
		}
	}
}
