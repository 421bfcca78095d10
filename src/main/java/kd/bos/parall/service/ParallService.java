package kd.bos.parall.service;

import kd.bos.framework.lifecycle.Service;

/**
 * System service of microservice nodes for parallel jobs. No parallel engine is part of the
 * build, so it only reports its state.
 */
public class ParallService implements Service {

	private boolean isStarted = false;

	@Override
	public String getName() {
		return "ParallService";
	}

	@Override
	public void start() {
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
