/*
 * Blocks the calling thread until a job known to the cluster client finishes, fails or runs out of
 * time. syncWaitJob polls getJobDetail in a loop and sleeps waitInterval milliseconds between
 * polls. isJobNotFoundException lets polls for a job that isn't known yet keep going instead of
 * failing.
 */
package kd.bos.algox.jobman;

import kd.bos.algo.AlgoException;
import kd.bos.algox.JobNotFoundException;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.util.ConfigurationUtil;

public abstract class JobMan {

    /**
     * Poll gap in milliseconds, read once when the class loads; 100 when the setting is absent.
     */
    private static int waitInterval = ConfigurationUtil.getInteger("algox.job.await.interval", 100);

    /**
     * 同步等待某个Job运行完。
     * 
     * @throws RunningTimeoutException
     * @throws AlgoException
     */
    public static void syncWaitJob(Object jobId, long timeoutMills) {
        ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
        // The deadline is fixed before the first poll but checked only after each sleep, so even a
        // zero timeout polls once and sleeps once. Example: with a 250 ms timeout and 100 ms polls
        // it polls about three times and throws after roughly 300 ms.
        long endTime = timeoutMills + System.currentTimeMillis();
        while (true) {
            try {
                JobDetail jobDetail = cluster.getJobDetail(jobId);
                // A null detail, like RUNNING, falls through to the next sleep.
                if (jobDetail != null) {
                    JobStatus status = jobDetail.getStatus();
                    if (status == JobStatus.FININISHED) {
                        return;
                    }
                    if (status == JobStatus.FAILED) {
                        // An AlgoException cause is rethrown unchanged; any other cause, null
                        // included, is wrapped.
                        if (jobDetail.getException() instanceof AlgoException) {
                            throw (AlgoException)jobDetail.getException();
                        }
                        throw new AlgoException("Error when execute Job " + jobId, jobDetail.getException());
                    }
                }
            }
            catch (RuntimeException e) {
                // a job that is not found yet is polled again
                if (!isJobNotFoundException(e)) {
                    throw e;
                }
            }
            try {
                Thread.sleep(waitInterval);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an
                // AlgoException.
                Thread.currentThread().interrupt();
                throw new AlgoException("Interrupted when wait Job " + jobId, e);
            }
            if (System.currentTimeMillis() < endTime) {
                continue;
            }
            break;
        }
        throw new RunningTimeoutException("Timeout when execute Job " + jobId);
    }

    private static boolean isJobNotFoundException(Throwable e) {
        // Walks the cause chain, so a JobNotFoundException nested at any depth counts.
        do {
            if (e instanceof JobNotFoundException) {
                return true;
            }
            e = e.getCause();
        } while (e != null);
        return false;
    }

}
