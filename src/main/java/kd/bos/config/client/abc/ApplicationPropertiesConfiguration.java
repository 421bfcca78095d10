/*
 * Exposes the classpath resource /app.properties as a configuration source, loaded once in the
 * constructor. When the resource is absent, prop stays null, keys() is empty and every lookup
 * returns its default. No change events are fired.
 */
package kd.bos.config.client.abc;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import kd.bos.config.client.Configuration;

import org.apache.log4j.Logger;

public class ApplicationPropertiesConfiguration extends Configuration {
	private static Logger logger = Logger.getLogger(ApplicationPropertiesConfiguration.class);
	private static final String fileName = "app.properties";
	private Properties prop = null;

	public ApplicationPropertiesConfiguration() {
		InputStream in = null;
		// Any error while locating the resource is swallowed and treated as an absent resource.
		try {
			in = getClass().getResourceAsStream("/app.properties");
		} catch (Throwable e) {
		}
		if (in != null) {
			this.prop = new Properties();
			try {
				// A load failure is logged and leaves prop non-null; the stream is closed in
				// either case.
				this.prop.load(in);
			} catch (IOException e) {
				logger.error("Load property file app.propertieserror.", e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public Iterator<String> keys() {
		if (this.prop == null) {
			return Collections.emptyIterator();
		}
		// Properties keys are Objects, so each one is cast to String lazily as the iterator
		// advances.
		return Iterators.transform(this.prop.keySet().iterator(), new Function<Object, String>() {
			public String apply(Object key) {
				return (String) key;
			}
		});
	}

	public String getProperty(String key, String defaultValue) {
		if (this.prop == null) {
			return defaultValue;
		}
		return this.prop.getProperty(key, defaultValue);
	}
}
