/*
 * Action registered under the type "IgnoreSpi" that reads none of its arguments and always reports
 * an Ignore result with an empty description, so an alarm can exist without any side effect.
 */
package kd.bos.ha.watch.action.spi;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;

/**
 * 忽略Spi，用于设置alarm，但是暂时不需要执行任何任务
 */
public class IgnoreSpi implements ActionSpi {

    @Override
    public String getType() {
        return "IgnoreSpi";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        return ActionExecResult.WithResult(ActionResultEnum.Ignore, "");
    }
}
