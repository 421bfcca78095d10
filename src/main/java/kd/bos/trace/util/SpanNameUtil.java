package kd.bos.trace.util;

public class SpanNameUtil {
	static final int MAX_NAME_LENGTH = 50;

	/**
	 * Keeps the first 50 characters; null stays null.
	 */
	public static String shorten(String name) {
		if (name == null || name.length() <= MAX_NAME_LENGTH) {
			return name;
		}
		return name.substring(0, MAX_NAME_LENGTH);
	}
}
