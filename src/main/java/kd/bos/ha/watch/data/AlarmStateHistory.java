package kd.bos.ha.watch.data;

/**
 * 报警状态变化历史(ZKMetaStore只写日志，不保存)
 */
public class AlarmStateHistory {
}
