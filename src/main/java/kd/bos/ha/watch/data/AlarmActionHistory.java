package kd.bos.ha.watch.data;

/**
 * 报警动作执行历史(ZKMetaStore只写日志，不保存)
 */
public class AlarmActionHistory {
}
