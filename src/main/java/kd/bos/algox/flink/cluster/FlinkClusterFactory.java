package kd.bos.algox.flink.cluster;

import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.cluster.ClusterFactory;

/**
 * Gives the client of the Flink cluster, a mini cluster in this JVM started on first use.
 */
public class FlinkClusterFactory extends ClusterFactory {

    private volatile FlinkClusterClient client;

    @Override
    public ClusterClient getClusterClient() {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    client = new FlinkClusterClient();
                }
            }
        }
        return client;
    }
}
