package kd.bos.algox.service;

import kd.bos.algox.cluster.ClusterConfigKeys;
import kd.bos.framework.lifecycle.Service;

/**
 * System service of microservice nodes for AlgoX. On a node set up as AlgoX master or worker
 * (algox.master.enable / algox.worker.enable) it sets up the job manager at start.
 */
public class AlgoXService implements Service {

	private boolean isStarted = false;

	@Override
	public String getName() {
		return "AlgoXService";
	}

	@Override
	public void start() {
		if (Boolean.getBoolean(ClusterConfigKeys.KEY_MASTER_ENABLE) || Boolean.getBoolean(ClusterConfigKeys.KEY_WORKER_ENABLE)) {
			try {
				// Loading the class creates the job manager (and with it the cluster client).
				Class.forName("kd.bos.algox.jobman.JobManFactory");
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("AlgoX job manager not found: " + e.getMessage(), e);
			}
		}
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
