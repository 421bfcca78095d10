/*
 * Storage for alarm configuration, live alarm state and history. It serves the alarm list and each
 * alarm's actions, keeps state and action times through AlarmData, and appends state and action
 * history. reloadMetaData refreshes the configuration, and addListener takes MetaStoreListener
 * instances, whose callback receives a reloaded alarm list.
 */
package kd.bos.ha.watch.data;

import java.util.Date;
import java.util.List;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.alarm.AlarmData;
import kd.bos.ha.watch.alarm.AlarmState;

/**
 * 报警配置、报警状态及历史的存储
 */
public interface MetaStore {
    void addListener(MetaStoreListener listener);

    void removeListener(MetaStoreListener listener);

    void reloadMetaData();

    boolean getAlarmEnabled(String category, String metricName);

    List<Alarm> getAlarms();

    Alarm getAlarm(String category, String metricName, String alarmName);

    Action getAlarmAction(Alarm alarm, String actionName);

    List<Action> getAlarmActions(Alarm alarm);

    List<Action> getAlarmActionsByState(Alarm alarm, AlarmState state);

    /**
     * Returns a boolean, and takes the state as an AlarmState, whereas addAlarmStateHistory below
     * takes the state as a plain String.
     */
    boolean updateAlarmState(String category, String metricName, String name, AlarmState state, Date stateUpdatedTimestamp);

    AlarmData getAlarmData(String category, String metricName, String alarmName);

    void saveAlarmActionTime(AlarmData alarmData);

    void saveAlarmStateTime(AlarmData alarmData);

    void addAlarmStateHistory(String category, String metricName, String name, String state, String reason, Date timestamp, String currData);

    void addAlarmActionHistory(String category, String metricName, String alarmName, String actionName, String actionType, String actionResult, String actionDesc, Date timestamp, String currData);

    List<AlarmStateHistory> getAlarmStateAllHistory(String category, String metricName, String alarmName, String state);

    List<AlarmActionHistory> getAlarmActionAllHistory(String category, String metricName, String alarmName, String actionResult, String actionType);
}
