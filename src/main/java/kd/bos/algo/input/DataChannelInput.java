package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * Reads the rows written to an AlgoX data channel (see kd.bos.algox.datachannel.DataChannels) by
 * its channel id.
 */
public class DataChannelInput implements Input {
    private static final long serialVersionUID = 1L;
    private String channelId;
    private RowMeta rowMeta;

    public DataChannelInput(String channelId, RowMeta rowMeta) {
        this.channelId = channelId;
        this.rowMeta = rowMeta;
    }

    public String getChannelId() {
        return channelId;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
