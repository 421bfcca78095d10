package kd.bos.mvc;

import kd.bos.framework.lifecycle.Service;

/**
 * Preheat entry of the form (MVC) layer, named in PreHeatService's list. No form layer is part of
 * the build, so there is nothing to warm up.
 */
public class MVCService implements Service {

	private boolean isStarted = false;

	@Override
	public String getName() {
		return "MVCService";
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
