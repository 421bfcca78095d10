/*
 * Adapts an algox GroupCombineFunction to Flink's rich group-combine interface. Each group's rows
 * and a MyCollectorX wrapping Flink's collector are passed to the inner combine, so the partial
 * results it emits flow on to Flink. The declared output type is built from the RowMeta given at
 * construction rather than from the inner function.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupCombineFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichGroupCombineFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.util.Collector;

public class MyGroupCombineFunction extends RichGroupCombineFunction<RowX, RowX> implements ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = 1L;
    private GroupCombineFunction innerFunc;
    private RowXTypeInfo typeInfo;

    public MyGroupCombineFunction(RowMeta rowMeta, GroupCombineFunction innerFunc) {
        this.innerFunc = innerFunc;
        this.typeInfo = TypeUtil.toRowXType(rowMeta);
    }


    @Override
    public TypeInformation<RowX> getProducedType() {
        return (TypeInformation) typeInfo;
    }

    @Override
    public void combine(Iterable<RowX> iter, Collector<RowX> collector) throws Exception {
        // The same iterable Flink supplies is handed on unchanged.
        innerFunc.combine(iter, new MyCollectorX(collector));
    }
}
