/*
 * Describes a dataset output by its row metadata and a data channel id fixed at construction. The
 * cluster client is asked whether it runs locally, and its answer picks an in-memory channel id or
 * an ordinary channel id and is kept as the local-use flag.
 */
package kd.bos.algo.output;

import kd.bos.algo.RowMeta;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.datachannel.DataChannels;

public class DataSetOutput extends AbstractOutput {
    private static final long serialVersionUID = -29984393808981805L;
    private RowMeta rowMeta;
    private String id;
    /**
     * When true, id names an in-memory channel from createMemChannelId.
     */
    private boolean localUse;

    public DataSetOutput(RowMeta rowMeta) {
        this(rowMeta, false);
    }
    
    private DataSetOutput(RowMeta rowMeta, boolean localUse) {
        this.rowMeta = rowMeta;
        this.localUse = localUse;
        // createId runs after localUse is assigned because it reassigns that field; reversing the
        // two lines would let the constructor argument override the cluster's answer.
        this.id = createId();
    }
    
    private String createId() {
        // Overwrites the localUse argument with the cluster client's answer, so the constructor's
        // flag does not survive. A local cluster writes to the in-memory channel.
        localUse = ClusterFactory.getFactory().getClusterClient().isLocal();
        if (localUse) {
            return createLocalId();
        } else {
            return DataChannels.createChannelId();
        }
    }
    
    private String createLocalId() {
        return DataChannels.createMemChannelId();
    }
    
    public RowMeta getRowMeta() {
        return rowMeta;
    }
    
    public String getId() {
        return id;
    }

    public boolean isLocalUse() {
        return localUse;
    }
}
