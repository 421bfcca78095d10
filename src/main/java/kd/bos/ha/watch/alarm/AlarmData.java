/*
 * Holds one alarm's identity (category, metric name, alarm name) together with its latest state,
 * the times that state was last set and an action last ran, and a text value. Only the three names
 * are fixed by the constructor; the rest stay null until a setter runs.
 */
package kd.bos.ha.watch.alarm;

import java.util.Date;

/**
 * 报警最近一次的状态及动作执行时间
 */
public class AlarmData {
    private String category;
    private String metricName;
    private String alarmName;
    private AlarmState alarmState;
    private Date lastAlarmStateTime;
    private Date lastAlarmActionTime;
    private String currData;

    public AlarmData(String category, String metricName, String alarmName) {
        this.category = category;
        this.metricName = metricName;
        this.alarmName = alarmName;
    }

    /**
     * Joins the three names with dots into one key, e.g. ("db", "cpu", "high") gives
     * "db.cpu.high"; the parts are not escaped, so ("a.b", "c", "d") and ("a", "b.c", "d") both
     * give "a.b.c.d".
     */
    public static String GetCacheKey(String category, String metricName, String alarmName) {
        return category + "." + metricName + "." + alarmName;
    }

    public String getCategory() {
        return category;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public AlarmState getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(AlarmState alarmState) {
        this.alarmState = alarmState;
    }

    public Date getLastAlarmStateTime() {
        return lastAlarmStateTime;
    }

    public void setLastAlarmStateTime(Date lastAlarmStateTime) {
        this.lastAlarmStateTime = lastAlarmStateTime;
    }

    public Date getLastAlarmActionTime() {
        return lastAlarmActionTime;
    }

    public void setLastAlarmActionTime(Date lastAlarmActionTime) {
        this.lastAlarmActionTime = lastAlarmActionTime;
    }

    public String getCurrData() {
        return currData;
    }

    public void setCurrData(String currData) {
        this.currData = currData;
    }
}
