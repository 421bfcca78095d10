/*
 * Wraps one Alarm and identifies it by the alarm's category, metric name and name, so AlarmMonitor
 * can key workers and remove items by value.
 */
package kd.bos.ha.watch.server.monitor;

import kd.bos.ha.watch.alarm.Alarm;

public class AlarmMonitorItem {
    private Alarm alarm;

    public Alarm getAlarm() {
        return alarm;
    }

    public void setAlarm(Alarm alarm) {
        this.alarm = alarm;
    }

    @Override
    public int hashCode() {
        // The three hash codes are combined with bitwise AND, so items equal by equals share a
        // hash.
        return alarm.getCategory().hashCode() & alarm.getMetricName().hashCode() & alarm.getName().hashCode();
    }

    @Override
    public boolean equals(Object x) {
        AlarmMonitorItem item = (AlarmMonitorItem) x;
        return item.getAlarm().getCategory().equals(this.alarm.getCategory()) && item.getAlarm().getMetricName().equals(
            this.alarm.getMetricName()) && item.getAlarm().getName().equals(this.alarm.getName());
    }

}
