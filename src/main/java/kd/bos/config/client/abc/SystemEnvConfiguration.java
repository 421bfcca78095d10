/*
 * Reads configuration from the process environment, which the JVM fixes at startup, so keys and
 * values stay the same while it runs.
 */
package kd.bos.config.client.abc;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

/**
 * Source over the environment variables.
 */
public class SystemEnvConfiguration extends Configuration {

	public Iterator<String> keys() {
		return System.getenv().keySet().iterator();
	}

	public String getProperty(String key, String defaultValue) {
		String value = System.getenv(key);
		return value == null ? defaultValue : value;
	}

}
