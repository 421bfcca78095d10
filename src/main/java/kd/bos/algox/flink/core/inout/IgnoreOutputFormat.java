/*
 * A RowX sink that accepts records and keeps none of them, so a plan can end in a sink without any
 * output. Its lifecycle and write methods have empty bodies. What it does is report the row type
 * built from the RowMeta given at construction.
 */
package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;

/**
 * Output format that discards every record.
 */
public class IgnoreOutputFormat extends RichOutputFormat<RowX> implements ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = -2821686075873207315L;
    private TypeInformation<RowX> typeInfo;
    private RowMeta rowMeta;

    public IgnoreOutputFormat(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        // The type is computed once here, so getProducedType returns the same instance on every
        // call.
        this.typeInfo = (TypeInformation) TypeUtil.toRowXType(rowMeta);
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public void configure(Configuration parameters) {
    }

    @Override
    public void open(int taskNumber, int numTasks) throws IOException {
    }

    @Override
    public void writeRecord(RowX out) throws IOException {
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        return typeInfo;
    }
}
