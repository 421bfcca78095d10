/*
 * Adapts an algox GroupCombineReduceFunction to Flink. The class is both a rich group reducer and
 * a GroupCombineFunction, which lets Flink pre-combine groups before the final reduce. Both phases
 * pass the group's rows and a wrapped collector to the inner function. The output type comes from
 * the RowMeta given at construction.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupCombineReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.GroupCombineFunction;
import org.apache.flink.api.common.functions.RichGroupReduceFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.util.Collector;

public class MyGroupCombineReduceFunction extends RichGroupReduceFunction<RowX, RowX> implements GroupCombineFunction<RowX, RowX>, ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = 1L;
    private GroupCombineReduceFunction innerFunc;
    private RowXTypeInfo typeInfo;
    private RowMeta rowMeta;
    private boolean needConvert;

    public MyGroupCombineReduceFunction(RowMeta rowMeta, GroupCombineReduceFunction innerFunc) {
        this.rowMeta = rowMeta;
        this.innerFunc = innerFunc;
        this.typeInfo = TypeUtil.toRowXType(rowMeta);
        // Read once at construction. When it is true, reduce output goes through
        // MyCollectorXWithConvert using rowMeta; otherwise it goes through the plain MyCollectorX.
        this.needConvert = innerFunc.needConvertRow();
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        return (TypeInformation) typeInfo;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector<RowX> collector) throws Exception {
        innerFunc.reduce(iter, needConvert ? new MyCollectorXWithConvert(rowMeta, collector) : new MyCollectorX(collector));
    }

    @Override
    public void combine(Iterable<RowX> iter, Collector<RowX> collector) throws Exception {
        // Combine output always uses the plain collector, whatever needConvert says, so only final
        // reduce output is converted.
        innerFunc.combine(iter, new MyCollectorX(collector));
    }
}
