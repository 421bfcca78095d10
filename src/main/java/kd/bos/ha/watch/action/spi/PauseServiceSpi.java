/*
 * Action of type "PauseServiceSpi" that pauses the local server when its alarm fires. execute
 * first parses the action's JSON config; a missing or unreadable config ends the run with an Error
 * result before anything else happens. It then logs the alarm description, may send an SMS through
 * a fresh SmsSpi, and asks a new ServerManagerImpl to pause. Any exception in that stage is logged
 * with its stack trace and returned as an Error whose description starts with "Error exec
 * PauseService spi:".
 */
package kd.bos.ha.watch.action.spi;

import kd.bos.ha.manager.ServerManager;
import kd.bos.ha.manager.ServerManagerImpl;
import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 暂停服务Spi，用于对外暂停服务
 */
public class PauseServiceSpi implements ActionSpi {
    private static Log logger = LogFactory.getLog(PauseServiceSpi.class);

    @Override
    public String getType() {
        return "PauseServiceSpi";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        PauseServiceSpiConfig spiConfig = null;
        try {
            spiConfig = getSpiConfig(action.getName(), action.getConfig());
        }
        catch (Exception e) {//配置文件错误
            logger.error(e.getMessage());
            return ActionExecResult.WithResult(ActionResultEnum.Error, e.getMessage());
        }

        try {
            String content = SpiUtil.GetAlarmMsgDesc(triggerData, alarm);
            logger.warn("[==HaWatch-PauseServiceSpi executed!==] Action: [" + action.getName() + "], AlarmInfo:"
                + content);
            //发短信
            if (StringUtils.isNotEmpty(spiConfig.getPhone())) {
                SmsSpi smsSpi = new SmsSpi();
                smsSpi.execute(action, triggerData, alarm, "PauseService，原因：");
            }

            ServerManager serverManager = new ServerManagerImpl();
            serverManager.pauseServer();
            return ActionExecResult.WithResult(ActionResultEnum.Success, "");
        }
        catch (Exception e) {//运行错误
            logger.error(e.getMessage(), e);
            String msg = "Error exec PauseService spi:" + e.getMessage();
            return ActionExecResult.WithResult(ActionResultEnum.Error, msg);
        }
    }

    private PauseServiceSpiConfig getSpiConfig(String actionName, String configJson) {
        PauseServiceSpiConfig apiConfig = null;
        // The empty check and a parse failure both surface as a RuntimeException whose message
        // names the action; execute passes that message on as the Error description.
        if (StringUtils.isEmpty(configJson)) {
            throw new RuntimeException("PauseServiceSpi-配置文件不能为空,action is " + actionName);
        }
        //读取配置文件
        try {
            apiConfig = JSONUtils.cast(configJson, PauseServiceSpiConfig.class, true);
            return apiConfig;
        }
        catch (Exception e) {
            throw new RuntimeException(
                "PauseServiceSpi-Error reading json from action config, action is " + actionName);
        }
    }
}
