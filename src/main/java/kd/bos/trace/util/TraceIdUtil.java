package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Trace and span ids are random non-zero longs, written as 16 lower-case hex digits. The current
 * thread's trace id is kept as the text it was set with; a new trace id becomes the current one.
 */
public class TraceIdUtil {
	private static final ThreadLocal<String> currentTraceId = new ThreadLocal<>();

	public static long createId() {
		long id;
		do {
			id = ThreadLocalRandom.current().nextLong();
		} while (id == 0L);
		return id;
	}

	public static long createTraceId() {
		long id = createId();
		currentTraceId.set(idToHex(id));
		return id;
	}

	public static String createTraceIdString() {
		return idToHex(createTraceId());
	}

	/**
	 * -1 when the thread has no trace id or it is not hex.
	 */
	public static long getCurrentTraceId() {
		String s = currentTraceId.get();
		if (s == null) {
			return -1;
		}
		try {
			return hexToId(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public static String getCurrentTraceIdString() {
		return currentTraceId.get();
	}

	/**
	 * Null unbinds the thread's trace id.
	 */
	public static void setCurrentTraceId(String traceId) {
		if (traceId == null) {
			currentTraceId.remove();
		} else {
			currentTraceId.set(traceId);
		}
	}

	public static String idToHex(long id) {
		String hex = Long.toHexString(id);
		return hex.length() == 16 ? hex : "0000000000000000".substring(hex.length()) + hex;
	}

	/**
	 * Takes 1 to 32 hex digits; of a 128-bit id only the low 64 bits (the last 16 digits) are kept.
	 */
	public static long hexToId(String hexString) {
		int length = hexString.length();
		if (length < 1 || length > 32) {
			throw new NumberFormatException("Malformed id: " + hexString);
		}
		return hexToId(hexString, length > 16 ? length - 16 : 0);
	}

	/**
	 * Parses up to 16 hex digits starting at index.
	 */
	public static long hexToId(String lowerHex, int index) {
		int end = Math.min(index + 16, lowerHex.length());
		return Long.parseUnsignedLong(lowerHex.substring(index, end), 16);
	}
}
