/*
 * Adapts an algox MapFunction to Flink's rich map interface, turning each input row into the
 * single row the inner function returns. The output type comes from the RowMeta given at
 * construction, not from the inner function.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichMapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;

public class MyMapFunction extends RichMapFunction<RowX, RowX> implements ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = 1L;
    private MapFunction innerFunc;
    private RowXTypeInfo typeInfo;

    public MyMapFunction(RowMeta rowMeta, MapFunction innerFunc) {
        this.innerFunc = innerFunc;
        // This RowMeta is the only source of the declared output type, so it has to describe the
        // rows that map returns.
        this.typeInfo = TypeUtil.toRowXType(rowMeta);
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        return (TypeInformation) typeInfo;
    }

    @Override
    public RowX map(RowX row) throws Exception {
        return innerFunc.map(row);
    }
}
