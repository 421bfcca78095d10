/*
 * Keys come from this object's own DynamicConfiguration, which gets an
 * ApacheConfigurationListenerAdapter for this object, while values are read through the shared
 * DynamicPropertyFactory instance rather than from dc.
 */
package kd.bos.config.client.adapter;

import com.netflix.config.DynamicConfiguration;
import com.netflix.config.DynamicPropertyFactory;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

public class NetflixConfiguration extends Configuration {

	DynamicConfiguration dc=new DynamicConfiguration();
	
	public NetflixConfiguration(){
		
		dc.addConfigurationListener(new ApacheConfigurationListenerAdapter(this));
	}
	
	public Iterator<String> keys() {
		return dc.getKeys();
	}

	public String getProperty(String key, String defaultValue) {
		String v=DynamicPropertyFactory.getInstance().getStringProperty(key, defaultValue).get();
		return v;
	}

}
