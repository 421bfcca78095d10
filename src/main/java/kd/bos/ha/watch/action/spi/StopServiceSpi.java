/*
 * Action of type "StopServiceSpi" that stops the local server when its alarm fires, following the
 * same steps as the pause action. execute parses the JSON config and returns an Error result if it
 * is empty or unreadable. It then logs the alarm text, may send an SMS with the
 * "触发StopService，原因：" prefix through a new SmsSpi whose result is ignored, and calls stopServer on
 * a new ServerManagerImpl. Any exception after parsing becomes an Error result prefixed "Error
 * exec StopService spi:".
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
 * 停止服务Spi，用于停止服务
 */
public class StopServiceSpi implements ActionSpi {
    private static Log logger = LogFactory.getLog(StopServiceSpi.class);

    @Override
    public String getType() {
        return "StopServiceSpi";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        StopServiceSpiConfig spiConfig = null;
        try {
            spiConfig = getSpiConfig(action.getName(), action.getConfig());
        }
        catch (Exception e) {//配置文件错误
            logger.error(e.getMessage());
            return ActionExecResult.WithResult(ActionResultEnum.Error, e.getMessage());
        }

        try {
            String content = SpiUtil.GetAlarmMsgDesc(triggerData, alarm);
            logger.warn("[==HaWatch-StopServiceSpi executed!==] Action: [" + action.getName() + "], AlarmInfo:"
                + content);
            //发短信
            if (StringUtils.isNotEmpty(spiConfig.getPhone())) {
                SmsSpi smsSpi = new SmsSpi();
                smsSpi.execute(action, triggerData, alarm, "触发StopService，原因：");
            }

            ServerManager serverManager = new ServerManagerImpl();
            // The configured timeout is multiplied by 1000 before it is passed on, so a value of
            // 30 becomes 30000.
            serverManager.stopServer(spiConfig.getTimeout() * 1000);            
            return ActionExecResult.WithResult(ActionResultEnum.Success, "");
        }
        catch (Exception e) {//运行错误
            logger.error(e.getMessage(), e);
            String msg = "Error exec StopService spi:" + e.getMessage();
            return ActionExecResult.WithResult(ActionResultEnum.Error, msg);
        }
    }

    private StopServiceSpiConfig getSpiConfig(String actionName, String configJson) {
        StopServiceSpiConfig apiConfig = null;
        // An empty config and a JSON parse failure both throw a RuntimeException naming the
        // action, and execute reports that message unchanged as the Error description.
        if (StringUtils.isEmpty(configJson)) {
            throw new RuntimeException("StopServiceSpi-配置文件不能为空,action is " + actionName);
        }
        //读取配置文件
        try {
            apiConfig = JSONUtils.cast(configJson, StopServiceSpiConfig.class, true);
            return apiConfig;
        }
        catch (Exception e) {
            throw new RuntimeException(
                "StopServiceSpi-Error reading json from action config, action is " + actionName);
        }
    }
}
