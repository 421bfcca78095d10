/*
 * On open it looks up the channel of the input's channel id and opens it. Each row read from the
 * channel goes through convertToRowX into the given RowX.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.input.DataChannelInput;
import kd.bos.algox.datachannel.ChannelInput;
import kd.bos.algox.datachannel.DataChannels;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;

/**
 * Reads the rows written to a data channel.
 */
public class DataChannelInputExecutor extends InputExecutor {
    private DataChannelInput dataChannelInput;
    private transient ChannelInput dataSet;

    public DataChannelInputExecutor(DataChannelInput input) {
        super(input, input.getRowMeta());
        this.dataChannelInput = input;
    }

    @Override
    public void open() {
        // Lookup and open must both be done before hasNext or next, which use dataSet without a
        // check.
        dataSet = DataChannels.openChannelInput(dataChannelInput.getChannelId());
        dataSet.open();
    }

    @Override
    public RowX next(RowX out) {
        convertToRowX(out, dataSet.next());
        return out;
    }

    @Override
    public boolean hasNext() {
        return dataSet.hasNext();
    }

    @Override
    public void close() {
        // dataSet stays null if open never ran or failed before the assignment, so close then does
        // nothing.
        if (dataSet != null) {
            dataSet.close();
        }
    }
}
