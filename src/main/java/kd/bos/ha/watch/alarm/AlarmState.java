package kd.bos.ha.watch.alarm;

/**
 * 报警状态
 */
public enum AlarmState {
    /**
     * 正常
     */
    OK,

    /**
     * 报警
     */
    ALARM,

    /**
     * 数据不足
     */
    INSUFFICIENT_DATA
}
