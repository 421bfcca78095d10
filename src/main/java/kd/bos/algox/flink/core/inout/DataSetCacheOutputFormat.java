package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;

import kd.bos.algo.CacheHint;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algox.RowX;

/**
 * Caches the rows under the id of a DataSetCacheOutput, from where Algo.getCacheDataSet reads
 * them. One task writes the whole cache; it is saved on close.
 */
public class DataSetCacheOutputFormat extends RichOutputFormat<RowX> {
    private static final long serialVersionUID = 1L;
    private String id;
    private CacheHint hint;
    private RowMeta rowMeta;
    private transient CachedDataSetBuilder builder;

    public DataSetCacheOutputFormat(DataSetCacheOutput output, RowMeta rowMeta) {
        this.id = output.getId();
        this.hint = output.getCacheHint();
        this.rowMeta = rowMeta;
    }

    @Override
    public void configure(Configuration parameters) {
    }

    @Override
    public void open(int taskNumber, int numTasks) throws IOException {
        // the task's own copy of the hint
        hint.setCacheId(id);
        builder = new CachedDataSetBuilder(rowMeta, hint);
    }

    @Override
    public void writeRecord(RowX record) throws IOException {
        builder.append(RowFactory.createRow(rowMeta, record.values().clone()));
    }

    @Override
    public void close() throws IOException {
        if (builder != null) {
            builder.build();
            builder = null;
        }
    }
}
