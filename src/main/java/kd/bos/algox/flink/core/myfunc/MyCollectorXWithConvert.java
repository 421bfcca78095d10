package kd.bos.algox.flink.core.myfunc;

import org.apache.flink.util.Collector;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * Converts each value of an emitted row to the type rowMeta declares for it before handing the row
 * to the Flink collector.
 */
public class MyCollectorXWithConvert implements kd.bos.algox.Collector {
    private DataType[] dataTypes;
    private Collector<RowX> collector;

    public MyCollectorXWithConvert(RowMeta rowMeta, Collector<RowX> collector) {
        this.dataTypes = rowMeta.getDataTypes();
        this.collector = collector;
    }

    @Override
    public void collect(RowX row) {
        for (int i = 0; i < dataTypes.length; i++) {
            row.set(i, DataType.convertValue(dataTypes[i], row.get(i)));
        }
        collector.collect(row);
    }
}
