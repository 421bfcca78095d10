/*
 * Action of type "LoggerSpi" that formats the alarm with SpiUtil's default description, which
 * includes the state phrase and stays on one line, and writes it to the info log.
 */
package kd.bos.ha.watch.action.spi;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 记录报警信息日志
 */
public class LoggerSpi implements ActionSpi {
    private static Log logger = LogFactory.getLog(LoggerSpi.class);

    @Override
    public String getType() {
        return "LoggerSpi";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        String content = SpiUtil.GetAlarmMsgDesc(triggerData, alarm);
        logger.info("kd.bos.ha.watch.action.spi.LoggerSpi:" + content);
        // The logged text is also returned as the Success description, so callers see exactly what
        // was written.
        return ActionExecResult.WithResult(ActionResultEnum.Success, content);
    }
}
