package kd.bos.algox.cluster;

/**
 * Holds configuration key names only, with no default values. The worker slot count is read under
 * "algox.worker.threads", not a "slots" key.
 */
public class ClusterConfigKeys {

	// ----------------------------------------------------------------------------------------------------------
	// General options
	// ----------------------------------------------------------------------------------------------------------

	public static String KEY_MASTER_ENABLE = "algox.master.enable";
	/**
	 * This key and KEY_MASTER_ENABLE are non-final statics, unlike the keys below. Reassigning
	 * either changes the name every later lookup uses.
	 */
	public static String KEY_WORKER_ENABLE = "algox.worker.enable";

	// ----------------------------------------------------------------------------------------------------------
	// Cluster options
	// ----------------------------------------------------------------------------------------------------------

	/**
	 * Name of cluster.
	 */
	public final static String KEY_CLUSTERID = "algox.cluster.name";

	/**
	 * Zookeeper quorum. Format is like "host1:port1,host2:port2".
	 */
	public final static String KEY_ZOOKEEPER = "algox.cluster.zookeeper";

	/**
	 * Storage directory.
	 */
	public final static String KEY_STORAGEDIR = "algox.cluster.storageDir";

	// ----------------------------------------------------------------------------------------------------------
	// JobManager options
	// ----------------------------------------------------------------------------------------------------------

	/**
	 * Web port of JobManager.
	 */
	public final static String KEY_MASTERWEBPORT = "algox.master.webport";

	/**
	 * Blob server port (or port range) of JobManager.
	 */
	public final static String KEY_MASTERBLOBPORT = "algox.master.blobport";

	/**
	 * Port (or port range) of the metric query service.
	 */
	public final static String KEY_METRICSPORT = "algox.master.metricsport";

	/**
	 * JobManager heap memory.
	 */
	public final static String KEY_MASTERHEAP = "algox.master.heap";

	// ----------------------------------------------------------------------------------------------------------
	// TaskManager options
	// ----------------------------------------------------------------------------------------------------------

	/**
	 * TaskManager heap memory.
	 */
	public final static String KEY_WORKERHEAP = "algox.worker.heap";

	/**
	 * Number of TaskSlots per TaskManager.
	 */
	public final static String KEY_WORKERSLOTS = "algox.worker.threads";

	// ----------------------------------------------------------------------------------------------------------
	// Client options
	// ----------------------------------------------------------------------------------------------------------

	/**
	 * Mode of client to invoke job.
	 */
	public static final String KEY_CLIENT_INVOKEMODE = "algox.client.invokemode";

	/**
	 * Job parallelism submitted by client.
	 */
	public static final String KEY_CLIENT_JOB_PARALLELISM = "algox.client.job.parallelism";
}
