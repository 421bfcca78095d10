/*
 * Adapts an algox MapPartitionFunction to Flink's rich map-partition interface. The whole
 * partition is handed to the inner function at once, and whatever it emits flows through a
 * MyCollectorX wrapper into Flink's collector. The declared output type comes from the inner
 * function's result RowMeta.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algox.MapPartitionFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichMapPartitionFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.util.Collector;

public class MyMapPartitionFunction extends RichMapPartitionFunction<RowX, RowX> implements ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = 1L;
    private MapPartitionFunction innerFunc;
    private RowXTypeInfo typeInfo;

    public MyMapPartitionFunction(MapPartitionFunction innerFunc) {
        this.innerFunc = innerFunc;
        this.typeInfo = TypeUtil.toRowXType(innerFunc.getResultRowMeta());
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        return (TypeInformation) typeInfo;
    }

    @Override
    public void mapPartition(Iterable<RowX> iter, Collector<RowX> collector) throws Exception {
        // One iterable covers every row of the partition, and one collector wrapper is created per
        // partition.
        innerFunc.map(iter, new MyCollectorX(collector));
    }
}
