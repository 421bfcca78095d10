/*
 * Extension point for alarm actions: each implementation names its type and runs an Action, given
 * the trigger data and its Alarm.
 */
package kd.bos.ha.watch.action;

import kd.bos.ha.watch.alarm.Alarm;

/**
 * 报警动作，由ActionSpiFactory按SpiProvider.properties中的类型名加载
 */
public interface ActionSpi {

    /**
     * 类型名，与Action.getActionType()对应
     */
    String getType();

    ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm);
}
