/*
 * Adapts an algox GroupReduceFunction to Flink's rich group-reduce interface. Each group's rows
 * are passed to the inner reduce along with a collector that wraps Flink's own. The RowMeta given
 * at construction supplies both the declared output type and, when conversion is needed, the
 * schema that emitted rows are converted with.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichGroupReduceFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.util.Collector;

public class MyGroupReduceFunction extends RichGroupReduceFunction<RowX, RowX> implements ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = 1L;
    private GroupReduceFunction innerFunc;
    private RowXTypeInfo typeInfo;
    private boolean needConvert;
    private RowMeta rowMeta;

    public MyGroupReduceFunction(RowMeta rowMeta, GroupReduceFunction innerFunc) {
        this.rowMeta = rowMeta;
        this.innerFunc = innerFunc;
        this.typeInfo = TypeUtil.toRowXType(rowMeta);
        // Read once at construction. True selects MyCollectorXWithConvert for every group; false
        // selects the plain MyCollectorX.
        this.needConvert = innerFunc.needConvertRow();
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        return (TypeInformation) typeInfo;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector<RowX> collector) throws Exception {
        innerFunc.reduce(iterable, needConvert ? new MyCollectorXWithConvert(rowMeta, collector) : new MyCollectorX(collector));
    }
}
