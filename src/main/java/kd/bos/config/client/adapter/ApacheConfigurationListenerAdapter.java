package kd.bos.config.client.adapter;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

import kd.bos.config.client.Configuration;

/**
 * Passes each completed property change of a commons configuration to the listeners of a
 * Configuration; a cleared property arrives with a null value.
 */
public class ApacheConfigurationListenerAdapter implements ConfigurationListener {

	private final Configuration configuration;

	public ApacheConfigurationListenerAdapter(Configuration configuration) {
		this.configuration = configuration;
	}

	@Override
	public void configurationChanged(ConfigurationEvent event) {
		if (event.isBeforeUpdate() || event.getPropertyName() == null) {
			return;
		}
		Object value = event.getPropertyValue();
		configuration.fireConfigurationChanged(event.getPropertyName(), value == null ? null : String.valueOf(value));
	}

}
