/*
 * Takes reported samples, one at a time or in batches, and answers metric and alarm queries with
 * Datapoint arrays.
 */
package kd.bos.ha.watch.data;

import kd.bos.ha.watch.alarm.MetricData;

/**
 * 监控数据存储
 */
public interface MetricDataStore {
    void putData(MetricData metricData);

    void putDataBatch(MetricData[] metricDatas);

    Datapoint[] getMetricData(GetMetricStatisticsRequest request);

    Datapoint[] getAlarmData(GetAlarmStatisticsRequest request);
}
