/*
 * Static entry point that forwards both lookups to a single ConfigurationFactoryNew created when
 * the class initializes, so the first call runs its setup and a failure there surfaces as a class
 * initialization error.
 */
package kd.bos.config.client;

import kd.bos.config.client.impl.ConfigurationFactoryNew;

public abstract class ConfigurationFactory {
	private static ConfigurationFactory instance = new ConfigurationFactoryNew();

	public abstract Configuration _getGlobalConfiguration();

	protected abstract Configuration _getConfigurationByPath(String path);

	public static Configuration getGlobalConfiguration() {
		return instance._getGlobalConfiguration();
	}

	public static Configuration getConfigurationByPath(String path) {
		return instance._getConfigurationByPath(path);
	}
}
