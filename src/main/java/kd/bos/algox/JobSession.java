/*
 * Session that gathers a job's datasets in one JobContext and submits it. fromInput creates source
 * datasets bound to that context; commit sends the context to the cluster client, waits for the
 * job, then clears the context whether or not submission or waiting failed.
 */
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.datachannel.DataChannels;
import kd.bos.algox.jobman.JobMan;

public class JobSession {

    private JobContext context = new JobContext();

    /**
     * Package-private constructors: outside code gets a session through AlgoX.createSession.
     */
    JobSession() {}
    
    JobSession(String jobName) {
        context.setJobName(jobName);
    }

    public DataSetX fromInput(Input input) {
        return new DataSourceX(context, input);
    }

    public DataSetX fromInput(Input... inputs) {
        return new DataSourceX(context, inputs);
    }

    public void commit(int timeout, TimeUnit timeUnit) throws CommitTimeoutException, RunningTimeoutException {
        commit(timeout, timeout, timeUnit);
    }

    public void commit(int commitTimeout, int runningTimeout, TimeUnit timeUnit) throws CommitTimeoutException,
            RunningTimeoutException {
        try {
            ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
            // The commit timeout is passed in whole seconds, so sub-second parts truncate: 1500
            // milliseconds gives 1.
            Object jobId = cluster.submitJob(context, (int) timeUnit.toSeconds(commitTimeout));

            long ms = timeUnit.toMillis(runningTimeout);
            JobMan.syncWaitJob(jobId, ms);
        }
        finally {
            context.clear();
        }
    }

    public JobContext getContext() {
        return context;
    }

    /**
     * Reads under the fixed "algox" channel name.
     */
    public DataSet readDataSet(String id) {
        return DataChannels.readDataSet("algox", id);
    }

    public String toDataSetCacheId(String id) {
        return DataChannels.toDataSetCacheId(id);
    }
}
