/*
 * Reads JVM system properties on each call, so a value set later with System.setProperty is seen
 * by the next lookup.
 */
package kd.bos.config.client.abc;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

/**
 * Source over the JVM system properties.
 */
public class SystemPropertiesConfiguration extends Configuration {

	public Iterator<String> keys() {
		return System.getProperties().stringPropertyNames().iterator();
	}

	public String getProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

}
