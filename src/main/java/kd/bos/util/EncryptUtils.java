package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.impl.PrefixConstant;

/**
 * Reversible AES encryption of settings (key: PrefixConstant.key), the legacy one-way password
 * digest, and RSA helpers.
 */
public class EncryptUtils {

	private static final String AES = "AES/ECB/PKCS5Padding";

	private static Key aesKey() {
		return new SecretKeySpec(Base64.getDecoder().decode(PrefixConstant.key), "AES");
	}

	/**
	 * AES, then Base64.
	 */
	public static String encrypt(String str) {
		try {
			Cipher cipher = Cipher.getInstance(AES);
			cipher.init(Cipher.ENCRYPT_MODE, aesKey());
			return Base64.getEncoder().encodeToString(cipher.doFinal(str.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RuntimeException("encrypt error", e);
		}
	}

	public static String decrypt(String str) {
		try {
			Cipher cipher = Cipher.getInstance(AES);
			cipher.init(Cipher.DECRYPT_MODE, aesKey());
			return new String(cipher.doFinal(Base64.getDecoder().decode(str)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException("decrypt error", e);
		}
	}

	/**
	 * The legacy password digest: Base64 of SHA-256 over the UTF-8 text. Null stays null.
	 */
	public static String encryptPSW(String password) {
		if (password == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * An RSA private key from its PKCS#8 encoding.
	 */
	public static Key restorePrivateKey(byte[] keyBytes) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
	}

	/**
	 * RSA-encrypts the UTF-8 text with the key, block by block, and Base64-encodes the result.
	 */
	public static String encryptWithEncodeBase64UTF8(String text, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		int block = ((RSAKey) key).getModulus().bitLength() / 8 - 11;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += block) {
			out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
