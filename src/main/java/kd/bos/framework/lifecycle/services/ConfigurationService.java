/*
 * On start, calls ConfigurationFactory.getGlobalConfiguration once, discards the result and
 * reports itself started; stop leaves the flag set.
 */
package kd.bos.framework.lifecycle.services;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.framework.lifecycle.Service;

public class ConfigurationService implements Service {

	private boolean isStarted = false;

	@Override
	public String getName() {
		return "configuration";
	}

	@Override
	public void start() {
		ConfigurationFactory.getGlobalConfiguration();

		isStarted = true;
	}

	@Override
	public void stop() {

	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}
}
