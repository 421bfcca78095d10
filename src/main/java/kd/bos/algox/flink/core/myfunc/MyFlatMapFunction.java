/*
 * Adapts an algox FlatMapFunction to Flink's rich flat-map interface. Each input row goes to the
 * inner function together with a MyCollectorX wrapping Flink's collector, so whatever rows it
 * emits reach Flink. The output type comes from the inner function's result RowMeta, because a
 * flat map may change the schema.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichFlatMapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.util.Collector;

public class MyFlatMapFunction extends RichFlatMapFunction<RowX, RowX> implements ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = 1L;
    private FlatMapFunction innerFunc;
    private RowXTypeInfo typeInfo;

    public MyFlatMapFunction(FlatMapFunction innerFunc) {
        this.innerFunc = innerFunc;
        this.typeInfo = TypeUtil.toRowXType(innerFunc.getResultRowMeta());
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        return (TypeInformation) typeInfo;
    }

    @Override
    public void flatMap(RowX row, Collector<RowX> collector) throws Exception {
        // A new collector wrapper is created for each input row.
        innerFunc.flatMap(row, new MyCollectorX(collector));
    }
}
