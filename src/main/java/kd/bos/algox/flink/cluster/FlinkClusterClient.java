/*
 * Runs algox jobs on a Flink mini cluster that starts when the client is built and is closed by a
 * shutdown hook. submitJob turns a job context into a Flink job graph, using the same
 * configuration the cluster was built from, submits it and returns its JobID. getJobDetail takes
 * that id back and maps Flink's job status and result onto JobDetail. The id passed to
 * getJobDetail must be the object submitJob returned, because it is cast to JobID.
 */
package kd.bos.algox.flink.cluster;

import java.util.concurrent.TimeUnit;

import org.apache.flink.api.common.JobID;
import org.apache.flink.configuration.BlobServerOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.MetricOptions;
import org.apache.flink.configuration.RestOptions;
import org.apache.flink.runtime.jobgraph.JobGraph;
import org.apache.flink.runtime.jobmaster.JobResult;
import org.apache.flink.runtime.messages.FlinkJobNotFoundException;
import org.apache.flink.runtime.minicluster.MiniCluster;
import org.apache.flink.runtime.minicluster.MiniClusterConfiguration;
import org.apache.flink.util.ExceptionUtils;

import kd.bos.algo.AlgoException;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.JobNotFoundException;
import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.cluster.ClusterConfigKeys;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.core.JobGraphTranslate;
import kd.bos.algox.jobman.JobDetail;
import kd.bos.algox.jobman.JobStatus;
import kd.bos.util.ConfigurationUtil;

/**
 * Runs the jobs on a Flink mini cluster in this JVM with algox.worker.threads task slots. Its REST
 * endpoint listens on algox.master.webport (Flink's 8081 by default), its blob server on
 * algox.master.blobport and its metric query service on algox.master.metricsport (a port or a
 * range such as 50100-50200; by default any free port).
 */
public class FlinkClusterClient implements ClusterClient {

    /**
     * Filled in by the constructor and also passed to JobGraphTranslate for every submitted job.
     */
    private final Configuration configuration = new Configuration();
    private final MiniCluster miniCluster;

    public FlinkClusterClient() {
        // Slot count of the single task manager; 4 when the key is unset.
        int slots = ConfigurationUtil.getInteger(ClusterConfigKeys.KEY_WORKERSLOTS, 4);
        configuration.setInteger(RestOptions.PORT, ConfigurationUtil.getInteger(ClusterConfigKeys.KEY_MASTERWEBPORT, RestOptions.PORT.defaultValue()));
        configuration.setString(BlobServerOptions.PORT, ConfigurationUtil.getString(ClusterConfigKeys.KEY_MASTERBLOBPORT, BlobServerOptions.PORT.defaultValue()));
        configuration.setString(MetricOptions.QUERY_SERVICE_PORT, ConfigurationUtil.getString(ClusterConfigKeys.KEY_METRICSPORT, MetricOptions.QUERY_SERVICE_PORT.defaultValue()));
        MiniClusterConfiguration miniClusterConfiguration = new MiniClusterConfiguration.Builder()
                .setConfiguration(configuration)
                .setNumTaskManagers(1)
                .setNumSlotsPerTaskManager(slots)
                .build();
        miniCluster = new MiniCluster(miniClusterConfiguration);
        try {
            miniCluster.start();
        } catch (Exception e) {
            // A failed start makes construction fail, so no client exists without a running
            // cluster.
            throw new AlgoException("Can't start algox flink mini cluster.", e);
        }
        // Closing on JVM exit releases the cluster; nothing else in this client closes it.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                miniCluster.close();
            } catch (Exception e) {
                // the JVM is going down
            }
        }));
    }

    /**
     * JobSession passes the commit timeout in seconds here; the job runs with the parallelism of
     * its context.
     */
    @Override
    public Object submitJob(JobContext jobContext, int parallelism) {
        JobGraph jobGraph = JobGraphTranslate.translate(jobContext, configuration);
        try {
            // Waits on the submission future for max(parallelism, 1) seconds: 30 waits 30 seconds,
            // and 0 or a negative value waits 1 second.
            miniCluster.submitJob(jobGraph).get(Math.max(parallelism, 1), TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            // Only a wait that runs out maps to CommitTimeoutException. A rejected submission
            // arrives as another exception and becomes an AlgoException.
            throw new CommitTimeoutException("Timeout when commit Job " + jobGraph.getJobID());
        } catch (Exception e) {
            throw new AlgoException("Error when commit Job " + jobContext.getJobName(), e);
        }
        return jobGraph.getJobID();
    }

    @Override
    public JobDetail getJobDetail(Object id) {
        JobID jobId = (JobID) id;
        org.apache.flink.runtime.jobgraph.JobStatus status;
        try {
            status = miniCluster.getJobStatus(jobId).get();
        } catch (Exception e) {
            // Searches the whole cause chain, because the future wraps the Flink exception, for
            // example in an ExecutionException.
            if (ExceptionUtils.findThrowable(e, FlinkJobNotFoundException.class).isPresent()) {
                throw new JobNotFoundException("Job not found: " + jobId);
            }
            throw new AlgoException("Error when query Job " + jobId, e);
        }
        // Any status that isn't globally terminal, such as CREATED or RUNNING, reports RUNNING
        // with Flink's status name as the text.
        if (!status.isGloballyTerminalState()) {
            return new JobDetail(JobStatus.RUNNING, status.name());
        }
        try {
            // Reached only for a globally terminal status. A successful result reports FININISHED
            // with the status name.
            JobResult result = miniCluster.requestJobResult(jobId).get();
            if (result.isSuccess()) {
                return new JobDetail(JobStatus.FININISHED, status.name());
            }
            // Any other outcome reports FAILED, carrying the job's error deserialized through the
            // current thread's context class loader, or null when the result carries no error.
            Throwable t = result.getSerializedThrowable().isPresent()
                    ? result.getSerializedThrowable().get().deserializeError(Thread.currentThread().getContextClassLoader())
                    : null;
            return new JobDetail(JobStatus.FAILED, t);
        } catch (Exception e) {
            throw new AlgoException("Error when query Job " + jobId, e);
        }
    }

    @Override
    public boolean isLocal() {
        // True because the cluster runs inside this JVM.
        return true;
    }
}
