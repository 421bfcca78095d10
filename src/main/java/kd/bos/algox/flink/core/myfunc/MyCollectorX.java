package kd.bos.algox.flink.core.myfunc;

import org.apache.flink.util.Collector;

import kd.bos.algox.RowX;

/**
 * Hands the rows an algox function emits to the Flink collector as they are.
 */
public class MyCollectorX implements kd.bos.algox.Collector {
    private Collector<RowX> collector;

    public MyCollectorX(Collector<RowX> collector) {
        this.collector = collector;
    }

    @Override
    public void collect(RowX row) {
        collector.collect(row);
    }
}
