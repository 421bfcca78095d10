/*
 * Adapts an algox ReduceFunction to Flink's rich reduce interface. Flink folds rows pairwise by
 * calling reduce with two rows and keeps the single row returned. The declared output type is
 * built from the RowMeta given at construction.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.RowMeta;
import kd.bos.algox.ReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichReduceFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;

public class MyReduceFunction extends RichReduceFunction<RowX> implements ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = 1L;
    private ReduceFunction innerFunc;
    private RowXTypeInfo typeInfo;

    public MyReduceFunction(RowMeta rowMeta, ReduceFunction innerFunc) {
        this.innerFunc = innerFunc;
        this.typeInfo = TypeUtil.toRowXType(rowMeta);
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        return (TypeInformation) typeInfo;
    }

    @Override
    public RowX reduce(RowX row1, RowX row2) throws Exception {
        // The returned row becomes one operand of the next call, so it must match the input
        // schema.
        return innerFunc.reduce(row1, row2);
    }
}
