/*
 * Static holder of named counters from the metric system, grouped by sink kind (heap, memory pool,
 * MapDB) for rows, cells and data size. It adds counters for data sets, table sink cleanups,
 * memory tables, indexes, pages and blocks. Each counter is created once when the class loads and
 * is shared by every caller.
 */
package kd.bos.algo.metrics;

import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;

/**
 * Has no instance state; every member is a static field read as AlgoMetrics plus the field name.
 */
public class AlgoMetrics {
	// 内存sink
	public static Counter dataSetHeapSinkRowsCounter = MetricSystem.counter("kd.metrics.algo.dataSetHeapSinkRowsCounter");
	public static Counter dataSetHeapSinkCellsCounter = MetricSystem.counter("kd.metrics.algo.dataSetHeapSinkCellsCounter");
	public static Counter dataSetHeapSinkDataSizeCounter = MetricSystem.counter("kd.metrics.algo.dataSetHeapSinkDataSizeCounter");
	
	// 内存池sink
	public static Counter dataSetMempoolSinkRowsCounter = MetricSystem.counter("kd.metrics.algo.dataSetMempoolSinkRowsCounter");
	public static Counter dataSetMempoolSinkCellsCounter = MetricSystem.counter("kd.metrics.algo.dataSetMempoolSinkCellsCounter");
	public static Counter dataSetMempoolSinkDataSizeCounter = MetricSystem.counter("kd.metrics.algo.dataSetMempoolSinkDataSizeCounter");
	
	// MapDBMap sink
	public static Counter dataSetMapDBSinkRowsCounter = MetricSystem.counter("kd.metrics.algo.dataSetMapDBSinkRowsCounter");
	public static Counter dataSetMapDBSinkCellsCounter = MetricSystem.counter("kd.metrics.algo.dataSetMapDBSinkCellsCounter");
	public static Counter dataSetMapDBSinkDataSizeCounter = MetricSystem.counter("kd.metrics.algo.dataSetMapDBSinkDataSizeCounter");
	
	/**
	 * Counts MapDB maps separately from the MapDB sink row, cell and size counters above.
	 */
	public static Counter mapDBMapCounter = MetricSystem.counter("kd.metrics.algo.mapDBMapCounter");
	
	// 各sink内存占用情况
	public static Counter memoryOutputCounter = MetricSystem.counter("kd.metrics.algo.memoryOutputCounter");
	// 触发mapdb的sink次数counter
	public static Counter sinkSmartOccurCounter = MetricSystem.counter("kd.metrics.algo.sinkSmartOccurCounter");
	
	// dataset个数counter
	public static Counter dataSetCounter = MetricSystem.counter("kd.metrics.algo.dataSetCounter");
	
	// TableSink清理的个数
	public static Counter tableSinkCounter = MetricSystem.counter("kd.metrics.algo.tableSinkCounter");
	
	// 内存表数量
	public static Counter memTableCounter = MetricSystem.counter("kd.metrics.algo.memTableCounter");
	// 内存索引数量
	public static Counter indexCounter = MetricSystem.counter("kd.metrics.algo.indexCounter");
	// 内存页数量
	public static Counter memPageCounter = MetricSystem.counter("kd.metrics.algo.memPageCounter");
	// 数据块数量
	public static Counter blockCounter = MetricSystem.counter("kd.metrics.algo.blockCounter");
}
