package kd.bos.util;

/**
 * Reads JVM system properties, falling back to environment variables where asked.
 */
public class SystemProperties {

	public static String get(String key) {
		return System.getProperty(key);
	}

	/**
	 * The system property, else the environment variable of the same name.
	 */
	public static String getWithEnv(String key) {
		String value = System.getProperty(key);
		if (value == null) {
			value = System.getenv(key);
		}
		return value;
	}
}
