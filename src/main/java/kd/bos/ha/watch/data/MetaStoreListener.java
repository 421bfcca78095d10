/*
 * Callback for code that must rebuild its view after the meta store reloads its alarm list.
 */
package kd.bos.ha.watch.data;

import java.util.List;

import kd.bos.ha.watch.alarm.Alarm;

/**
 * 报警列表重新加载后的通知
 */
public interface MetaStoreListener {
    void afterReloadAlarmList(List<Alarm> alarmList);
}
