/*
 * Query for per-period aggregates of one metric on behalf of a single alarm, passed to
 * MetricDataStore.getAlarmData. It carries the same category, metric, statistic, period and time
 * range as GetMetricStatisticsRequest, plus the alarm's name and the Alarm itself. The bean does
 * no checking: period stays 0 and the dates and references stay null until set.
 */
package kd.bos.ha.watch.data;

import java.util.Date;

import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.alarm.Statistic;

/**
 * 报警检查时按周期聚合指标数据的查询
 */
public class GetAlarmStatisticsRequest {
    private String category;
    private String metricName;
    private String alarmName;
    /**
     * Which aggregate to compute for each period.
     */
    private Statistic statistics;
    private int period;
    private Date startTime;
    private Date endTime;
    /**
     * Set separately from alarmName; nothing here ties the two together.
     */
    private Alarm alarm;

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

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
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

    public Alarm getAlarm() {
        return alarm;
    }

    public void setAlarm(Alarm alarm) {
        this.alarm = alarm;
    }
}
