package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers used across the platform.
 */
public class StringUtils {

	private static final String WORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Null or "" is empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Null, "" or whitespace only is blank.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Only the digits 0-9, at least one.
	 */
	public static boolean isNumeric(String str) {
		if (isEmpty(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * A whole number with an optional leading minus sign, e.g. an id such as "-123".
	 */
	public static boolean isNumericString(String str) {
		if (isEmpty(str)) {
			return false;
		}
		return isNumeric(str.charAt(0) == '-' ? str.substring(1) : str);
	}

	/**
	 * A random word of letters and digits.
	 */
	public static String randomWord(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(WORD_CHARS.charAt(random.nextInt(WORD_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Splits at any of the separators. Empty segments are dropped; with trim each segment is
	 * trimmed first, so blank segments are dropped too. Null gives an empty array.
	 */
	public static String[] split(String str, boolean trim, char[] separators) {
		List<String> list = new ArrayList<>();
		if (str == null) {
			return new String[0];
		}
		int start = 0;
		for (int i = 0; i <= str.length(); i++) {
			if (i == str.length() || isSeparator(str.charAt(i), separators)) {
				String seg = str.substring(start, i);
				if (trim) {
					seg = seg.trim();
				}
				if (seg.length() > 0) {
					list.add(seg);
				}
				start = i + 1;
			}
		}
		return list.toArray(new String[list.size()]);
	}

	private static boolean isSeparator(char c, char[] separators) {
		for (char s : separators) {
			if (s == c) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the stream to its end in the given charset. The stream is not closed.
	 */
	public static String fromInputStream(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), charset);
	}

	/**
	 * Null or the text "null" (as read from parameters and configuration).
	 */
	public static boolean isNull(String str) {
		return str == null || "null".equalsIgnoreCase(str.trim());
	}

	/**
	 * "1" or "true" (any case) is true.
	 */
	public static boolean getBooleanValue(String str) {
		return str != null && ("1".equals(str.trim()) || "true".equalsIgnoreCase(str.trim()));
	}

	/**
	 * A random string of digits.
	 */
	public static String randomNumber(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
