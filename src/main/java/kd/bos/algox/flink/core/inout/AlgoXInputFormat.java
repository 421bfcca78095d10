/*
 * Reads several inputs as one Flink source, one GenericInputSplit per input. Each task starts the
 * thread life cycle in openInputFormat. For each split it is given, open builds an executor for
 * the input with that split number. reachedEnd and nextRecord then pull rows from it, and close
 * releases it before the next split. The task ends the life cycle in closeInputFormat once all its
 * splits are read.
 */
package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import org.apache.flink.api.common.io.DefaultInputSplitAssigner;
import org.apache.flink.api.common.io.RichInputFormat;
import org.apache.flink.api.common.io.statistics.BaseStatistics;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.GenericInputSplit;
import org.apache.flink.core.io.InputSplitAssigner;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.TypeUtil;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Source of a DataSourceX: one split per input, each read by the executor InputExecutorFactory
 * makes for it. The task reads inside the platform's thread life cycle, as the DB layer and the
 * data sets require.
 */
public class AlgoXInputFormat extends RichInputFormat<RowX, GenericInputSplit> implements ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = 1L;
    private Input[] inputs;
    private RowMeta rowMeta;
    /**
     * Built on the task for the current split only, so it is never serialized with the format.
     */
    private transient InputExecutor<Input> executor;

    public AlgoXInputFormat(RowMeta rowMeta, Input[] inputs) {
        this.rowMeta = rowMeta;
        this.inputs = inputs;
    }

    @Override
    public void configure(Configuration parameters) {
    }

    @Override
    public BaseStatistics getStatistics(BaseStatistics cachedStatistics) {
        return cachedStatistics;
    }

    @Override
    public GenericInputSplit[] createInputSplits(int minNumSplits) {
        // minNumSplits is ignored: three inputs always give splits 0, 1 and 2 of 3, whatever
        // parallelism Flink asks for.
        GenericInputSplit[] splits = new GenericInputSplit[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            splits[i] = new GenericInputSplit(i, inputs.length);
        }
        return splits;
    }

    @Override
    public InputSplitAssigner getInputSplitAssigner(GenericInputSplit[] inputSplits) {
        return new DefaultInputSplitAssigner(inputSplits);
    }

    @Override
    public void openInputFormat() {
        ThreadLifeCycleManager.start();
    }

    @Override
    public void closeInputFormat() {
        ThreadLifeCycleManager.end();
    }

    @Override
    public void open(GenericInputSplit split) throws IOException {
        // The split number indexes inputs directly, which holds because createInputSplits numbered
        // the splits 0 to inputs.length - 1.
        executor = InputExecutorFactory.create(inputs[split.getSplitNumber()]);
        executor.open();
    }

    @Override
    public boolean reachedEnd() throws IOException {
        return !executor.hasNext();
    }

    @Override
    public RowX nextRecord(RowX reuse) throws IOException {
        // reuse is ignored and a new RowX is made per record, sized to the meta's field count.
        // Each emitted row is therefore its own object, never overwritten by a later read.
        return executor.next(new RowX(rowMeta.getFieldCount()));
    }

    @Override
    public void close() throws IOException {
        // The check covers a close without a successful open. Clearing the field makes the next
        // split build a new executor.
        if (executor != null) {
            executor.close();
            executor = null;
        }
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        return (TypeInformation) TypeUtil.toRowXType(rowMeta);
    }
}
