/*
 * Wraps another configuration: keys pass through unchanged, while every value read and every value
 * a change carries is run through the VarMap so its {{name}} references come back replaced.
 */
package kd.bos.config.client.var;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

/**
 * A configuration whose values, and the values its changes carry, have their variables replaced.
 */
public class VarProxyConfiguration extends Configuration {

	private final Configuration configuration;
	private final VarMap varMap;

	public VarProxyConfiguration(Configuration configuration, VarMap varMap) {
		this.configuration = configuration;
		this.varMap = varMap;
		// A null value is forwarded as null; any other value is transformed before this
		// configuration's listeners see it.
		configuration.addConfigurationChangeListener((key, value) -> fireConfigurationChanged(key,
				value == null ? null : varMap.transform((String) value)));
	}

	public Iterator<String> keys() {
		return configuration.keys();
	}

	public String getProperty(String key, String defaultValue) {
		return varMap.transform(configuration.getProperty(key, defaultValue));
	}

}
