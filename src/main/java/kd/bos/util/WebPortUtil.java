package kd.bos.util;

/**
 * Whether this process is a web node, and its web port. A web container's start sets the
 * isWebNode property; the port is the WEB_PORT property or environment variable.
 */
public class WebPortUtil {

	public static final String WEB_PORT_KEY = "WEB_PORT";

	public static boolean isWebNode() {
		return Boolean.parseBoolean(SystemProperties.getWithEnv("isWebNode"));
	}

	/**
	 * The configured web port, else the given default (may be null).
	 */
	public static String getWebPort(String defaultPort) {
		String port = SystemProperties.getWithEnv(WEB_PORT_KEY);
		return port == null ? defaultPort : port;
	}
}
