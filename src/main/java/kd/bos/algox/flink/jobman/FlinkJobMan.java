package kd.bos.algox.flink.jobman;

import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.jobman.JobMan;

/**
 * The job manager of AlgoX on Flink: JobMan's waiting polls the Flink cluster client. Creating it
 * starts that client (the mini cluster), as AlgoXService does on an AlgoX master or worker node.
 */
public class FlinkJobMan extends JobMan {

    public FlinkJobMan() {
        ClusterFactory.getFactory().getClusterClient();
    }
}
