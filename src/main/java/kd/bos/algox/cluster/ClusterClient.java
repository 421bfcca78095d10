package kd.bos.algox.cluster;

import kd.bos.algox.core.JobContext;
import kd.bos.algox.jobman.JobDetail;

/**
 * Submits jobs and later queries them by the id that submitJob returns. isLocal reports whether
 * the client runs locally.
 */
public interface ClusterClient {

	/**
	 * Submit a job to cluster.
	 * 
	 * @param jobContext Job to submit
	 * @param parallelism Job parallelism
	 * @return JobID
	 */
	Object submitJob(JobContext jobContext, int parallelism);

	/**
	 * Query job status.
	 * 
	 * @param id JobID
	 * @return JobDetail
	 */
	JobDetail getJobDetail(Object id);

	/**
	 * Client is running in local.
	 * 
	 * @return true if local, otherwise false.
	 */
	boolean isLocal();
}
