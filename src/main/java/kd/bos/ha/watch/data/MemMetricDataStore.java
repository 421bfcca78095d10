/*
 * Keeps recent metric samples in memory, one time-ordered list per category and metric name, and
 * answers queries by grouping those samples into fixed time buckets and reducing each bucket with
 * a chosen Statistic. putData admits only metrics that have an alarm in the meta store, trims
 * stale samples from the front of the list and appends the new one. Both query methods share one
 * private getMetricData, which filters by time range, buckets and aggregates.
 */
package kd.bos.ha.watch.data;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.ha.watch.alarm.MetricData;
import kd.bos.ha.watch.alarm.Statistic;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.ha.watch.util.CommonConfig;
import kd.bos.ha.watch.util.CommonUtil;

/**
 * 监控数据
 * 使用内存保存，数据保留10分钟
 */
public class MemMetricDataStore implements MetricDataStore {

    /**
     * Each key maps to a mutable list that putData changes in place and writes back; since every
     * write resets the write-based expiry, a whole list is dropped only after its metric gets no
     * sample for that many seconds, and the size cap limits how many metrics are held.
     */
    Cache<String, LinkedList<Datapoint>> metricDataList = CacheBuilder.newBuilder()
            .maximumSize(CommonConfig.MaxItme_MetricDataStore)
            .expireAfterWrite(CommonConfig.MaxTime_MetricDataStore, TimeUnit.SECONDS)
            .build();

    @Override
    public void putData(MetricData metricData) {
        // Samples for metrics with no configured alarm are discarded, so later queries for them
        // find nothing.
        if (!getAlarmEnabled(metricData.getCategory(), metricData.getMetricName())) {
            return;
        }
        CommonUtil.DebugLog("HaWatch-Accept metric data:" + metricData.getMetricName() + ",value:" + metricData.getValue());
        String cacheKey = getCacheKey(metricData.getCategory(), metricData.getMetricName());
        LinkedList<Datapoint> datapoints = metricDataList.getIfPresent(cacheKey);
        if (datapoints == null) {
            datapoints = Lists.newLinkedList();
        }
        //清理时间>10分钟的数据
        cleanExpiredMetricData(datapoints);

        Datapoint datapoint = new Datapoint(
                metricData.getTimestamp(),
                metricData.getValue(),
                metricData.getDimensionValues()
        );
        datapoints.add(datapoint);
        // The put is needed for a newly created list and also renews the expiry of an existing
        // one.
        metricDataList.put(cacheKey, datapoints);
    }

    @Override
    public void putDataBatch(MetricData[] metricDatas) {
        for (MetricData item : metricDatas) {
            putData(item);
        }
    }

    @Override
    public Datapoint[] getMetricData(GetMetricStatisticsRequest request) {
        return getMetricData(
                request.getCategory(),
                request.getMetricName(),
                request.getStatistics(),
                request.getPeriod(),
                request.getStartTime(),
                request.getEndTime()
        );
    }

    @Override
    public Datapoint[] getAlarmData(GetAlarmStatisticsRequest request) {
        return getMetricData(
                request.getCategory(),
                request.getMetricName(),
                request.getStatistics(),
                request.getPeriod(),
                request.getStartTime(),
                request.getEndTime()
        );
    }

    private String getCacheKey(String category, String metricName) {
        return category + "." + metricName;
    }

    /**
     * 清理过期的数据
     */
    private void cleanExpiredMetricData(LinkedList<Datapoint> datapoints) {
        int length1 = datapoints.size();
        long timestamp = System.currentTimeMillis();
        Iterator<Datapoint> it = datapoints.iterator();
        // Removal stops at the first sample that is not older than the cutoff, which relies on
        // samples being appended in timestamp order; the scan only walks the stale prefix.
        while (it.hasNext()) {
            Datapoint datapoint = it.next();
            Date expireDate = CommonUtil.dateAdd(new Date(), -CommonConfig.MaxTime_MetricDataStore);
            if (datapoint.getTimestamp().before(expireDate)) {
                it.remove();
            } else {
                break;
            }
        }
        int length2 = datapoints.size();
        long secs = System.currentTimeMillis() - timestamp;
        CommonUtil.DebugLog("Metric data cache-- before clean:" + length1 + ",after:" + length2 + ",cost:" + secs + " Millis");
    }

    private boolean getAlarmEnabled(String category, String metricName) {
        return WatchServer.getInstance().getMetaStore().getAlarmEnabled(category, metricName);
    }



    private Datapoint[] getMetricData(
            String category,
            String metricName,
            Statistic statistic,
            int period,
            Date dateFm,
            Date dateTo) {

        String cacheKey = getCacheKey(category, metricName);
        List<Datapoint> datapoints = metricDataList.getIfPresent(cacheKey);
        // A metric with no stored list yields null, whereas a list with no samples in range yields
        // an empty array.
        if (datapoints == null) {
            return null;
        }

        // Bucket width in seconds has a floor of 10, so a period of 0 or 5 is treated as 10.
        int periodX = (period <= 10) ? 10 : period;
        // The range excludes both ends and has no upper bound when dateTo is null; dateFm must be
        // set. Each sample goes to bucket epochSeconds / periodX, e.g. with period 60 a sample at
        // 1,000,000,123 ms gives 1,000,000 / 60 = 16666.
        Map<Long, DoubleSummaryStatistics> map = datapoints.stream()
                .filter(s -> s.getTimestamp().after(dateFm) && (dateTo != null ? (s.getTimestamp().before(dateTo)) : true))
                .collect(
                        Collectors.groupingBy(
                                p -> (p.getTimestamp().getTime() / 1000 / periodX),
                                Collectors.summarizingDouble(Datapoint::getValues)
                        )
                );

        Datapoint[] retVal = new Datapoint[map.size()];
        int i = 0;
        for (Map.Entry<Long, DoubleSummaryStatistics> entry : map.entrySet()) {
            Datapoint datapoint = new Datapoint();
            // Turns the bucket number back into its start time: 16666 * 1000 * 60 = 999,960,000
            // ms. Entries follow the map's iteration order, so the array is not sorted by time.
            long timeStick = entry.getKey() * 1000 * periodX;
            datapoint.setTimestamp(new Date(timeStick));
            datapoint.setValues(getStatisticsValue(entry.getValue(), statistic));
            // Every bucket gets the dimension values of the first stored sample, not those of the
            // samples it aggregates.
            if (datapoints.size() > 0) {
                datapoint.setDimensionValues(datapoints.get(0).getDimensionValues());
            }
            retVal[i] = datapoint;
            i++;
        }
        return retVal;
    }

    /**
     * Each group holds at least one sample, so Min, Max and Average are real values; Average also
     * covers any statistic not listed.
     */
    private Double getStatisticsValue(DoubleSummaryStatistics data, Statistic statistic) {
        switch (statistic) {
            case Sum:
                return data.getSum();
            case Max:
                return data.getMax();
            case Min:
                return data.getMin();
            case Count:
                return (double) data.getCount();
            case Average:
            default:
                return data.getAverage();
        }
    }

}
