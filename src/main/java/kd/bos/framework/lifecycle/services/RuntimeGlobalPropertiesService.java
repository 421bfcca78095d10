package kd.bos.framework.lifecycle.services;

import kd.bos.config.client.RuntimeGlobalProperties;
import kd.bos.framework.lifecycle.Service;

/**
 * Opens the cluster's runtime global properties (ZooKeeper, created on first use) when the node
 * starts, so a missing store or ZooKeeper shows at start and not at the first lookup.
 */
public class RuntimeGlobalPropertiesService implements Service {

	private boolean isStarted = false;

	@Override
	public String getName() {
		return "RuntimeGlobalPropertiesService";
	}

	@Override
	public void start() {
		// Called for its side effect of creating the store; customAppIds is the property the
		// service lookup reads from it.
		RuntimeGlobalProperties.get("customAppIds");
		isStarted = true;
	}

	@Override
	public void stop() {
		isStarted = false;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}
}
