package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

/**
 * SHA-1 signature of texts: sorted, joined, hashed, as hex.
 */
public class SHAUtils {

	/**
	 * Sorts a copy, so the caller's array keeps its order; e.g. sha("b", "a") hashes the UTF-8
	 * bytes of "ab" and returns 40 lowercase hex digits.
	 */
	public static String sha(String... data) {
		String[] sorted = data.clone();
		Arrays.sort(sorted);
		StringBuilder sb = new StringBuilder();
		for (String s : sorted) {
			sb.append(s);
		}
		try {
			return Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
