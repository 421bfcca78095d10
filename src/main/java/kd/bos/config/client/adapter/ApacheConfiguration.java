/*
 * Adapts a commons-configuration AbstractConfiguration: keys and string values are read straight
 * from ac, and the constructor registers on ac an ApacheConfigurationListenerAdapter built around
 * this wrapper.
 */
package kd.bos.config.client.adapter;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

import org.apache.commons.configuration.AbstractConfiguration;

public class ApacheConfiguration extends Configuration {
	
	AbstractConfiguration ac;

	public ApacheConfiguration(AbstractConfiguration ac) {
		this.ac=ac;
		ac.addConfigurationListener(new ApacheConfigurationListenerAdapter(this));
	}

	public Iterator<String> keys() {
		return ac.getKeys();
	}

	public String getProperty(String key, String defaultValue) {
		return ac.getString(key, defaultValue);
	}

}
