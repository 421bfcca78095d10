/*
 * Mutable bean carrying what an action sees when an alarm changes state: the state before and
 * after, a timestamp, the window's metric values and a map of dimension names to values.
 */
package kd.bos.ha.watch.action;

import java.util.Date;
import java.util.Map;

import kd.bos.ha.watch.alarm.AlarmState;

/**
 * 触发报警动作时的状态变化和窗口内的数据
 */
public class ActionTriggerData {
    private AlarmState oldState;
    private AlarmState newState;
    private Date timestamp;
    /**
     * Held as Number, so integer and decimal metrics fit in one array.
     */
    private Number[] values;
    private Map<String, String> dimensionMap;

    public AlarmState getOldState() {
        return oldState;
    }

    public void setOldState(AlarmState oldState) {
        this.oldState = oldState;
    }

    public AlarmState getNewState() {
        return newState;
    }

    public void setNewState(AlarmState newState) {
        this.newState = newState;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Number[] getValues() {
        return values;
    }

    public void setValues(Number[] values) {
        this.values = values;
    }

    public Map<String, String> getDimensionMap() {
        return dimensionMap;
    }

    public void setDimensionMap(Map<String, String> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }
}
