package kd.bos;

import java.util.UUID;

public class SessionIdUtils {

	/**
	 * A new random global session id.
	 */
	public static String newSessionId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
