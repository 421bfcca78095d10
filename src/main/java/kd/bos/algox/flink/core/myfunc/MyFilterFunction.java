/*
 * Adapts an algox FilterFunction to Flink's rich filter interface. A row is kept when the inner
 * function's test returns true. The declared output type is the RowX type built from the RowMeta
 * given at construction, so Flink does not have to extract it.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichFilterFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;

public class MyFilterFunction extends RichFilterFunction<RowX> implements ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = 1L;
    private FilterFunction innerFunc;
    private RowXTypeInfo typeInfo;

    public MyFilterFunction(RowMeta rowMeta, FilterFunction innerFunc) {
        this.innerFunc = innerFunc;
        // Filtering never alters rows, so this RowMeta alone defines the output type.
        this.typeInfo = TypeUtil.toRowXType(rowMeta);
    }

    @Override
    public boolean filter(RowX row) throws Exception {
        return innerFunc.test(row);
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        return (TypeInformation) typeInfo;
    }
}
