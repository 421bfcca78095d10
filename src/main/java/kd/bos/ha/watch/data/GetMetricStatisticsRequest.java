/*
 * Parameters for MetricDataStore.getMetricData: which metric (category and name), which statistic,
 * the bucket length and the time window. Nothing is validated here, so an unset period is 0 and
 * unset dates are null, which for endTime means no upper bound.
 */
package kd.bos.ha.watch.data;

import java.util.Date;

import kd.bos.ha.watch.alarm.Statistic;

/**
 * 按周期聚合指标数据的查询：开始、结束时间均不含，结束时间为空表示不限
 */
public class GetMetricStatisticsRequest {
    private String category;
    private String metricName;
    private Statistic statistics;
    private int period;
    private Date startTime;
    private Date endTime;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public Statistic getStatistics() {
        return statistics;
    }

    public void setStatistics(Statistic statistics) {
        this.statistics = statistics;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
