/*
 * Each parallel task opens its own channel row output under the same id. It writes every record as
 * a Row built for rowMeta and closes the output at the end. localUse, read from the DataSetOutput
 * when the format is built, picks the memory channel factory or the default one.
 */
package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.RowX;
import kd.bos.algox.datachannel.ChannelRowOutput;
import kd.bos.algox.datachannel.DataChannels;

/**
 * Writes the rows to the data channel of a DataSetOutput's id, from where JobSession.readDataSet
 * reads them: the in-memory channel for a local cluster, else the default channel.
 */
public class DataSetOutputFormat extends RichOutputFormat<RowX> {
    private static final long serialVersionUID = 1L;
    private String id;
    /**
     * Copied from the output at construction, so the channel choice is fixed before the format is
     * serialized to the tasks.
     */
    private boolean localUse;
    private RowMeta rowMeta;
    private transient ChannelRowOutput output;

    public DataSetOutputFormat(DataSetOutput dataSetOutput, RowMeta rowMeta) {
        this.id = dataSetOutput.getId();
        this.localUse = dataSetOutput.isLocalUse();
        this.rowMeta = rowMeta;
    }

    @Override
    public void configure(Configuration parameters) {
    }

    @Override
    public void open(int taskNumber, int numTasks) throws IOException {
        // Both branches open the channel by the same id, and only the factory differs.
        // open(rowMeta) must run before any write.
        output = localUse ? DataChannels.getMemChannelFactory().createChannelRowOutput(id) : DataChannels.createChannelRowOutput(id);
        output.open(rowMeta);
    }

    @Override
    public void writeRecord(RowX record) throws IOException {
        // Cloning gives the written Row its own array, so later changes to the RowX's values do
        // not reach it.
        output.write(RowFactory.createRow(rowMeta, record.values().clone()));
    }

    @Override
    public void close() throws IOException {
        // The null check covers a close without open. Clearing the field keeps a second close from
        // closing the output twice.
        if (output != null) {
            output.close();
            output = null;
        }
    }
}
