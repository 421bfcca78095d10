package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads configuration from system properties (the global configuration is merged into them) and
 * fans out changes of a key to the listeners observing it.
 */
public class ConfigurationUtil {

	private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

	public static String getString(String key) {
		return System.getProperty(key);
	}

	public static String getString(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static int getInteger(String key, int defaultValue) {
		return getInteger(key, defaultValue, false);
	}

	/**
	 * Unset gives the default. A value that is not a number throws NumberFormatException, or
	 * gives the default when ignoreError is true.
	 */
	public static int getInteger(String key, int defaultValue, boolean ignoreError) {
		String value = System.getProperty(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			if (ignoreError) {
				return defaultValue;
			}
			throw e;
		}
	}

	/**
	 * Unset gives the default; otherwise true only for "true", case ignored.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = System.getProperty(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * The listener is called with (key, newValue) each time fireChanged reports the key.
	 */
	public static void observeChange(String key, ConfigurationChangeListener listener) {
		listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/**
	 * Tells every listener of the key, and ConfigurationUpdateObserver's interests; a failing
	 * listener does not stop the others.
	 */
	public static void fireChanged(String key, String value) {
		ConfigurationUpdateObserver.notify(key);
		List<ConfigurationChangeListener> list = listeners.get(key);
		if (list == null) {
			return;
		}
		for (ConfigurationChangeListener listener : list) {
			try {
				listener.onChange(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
