/*
 * ShellSpi handles an alarm action by running an external shell command named in the action's JSON
 * config. execute first calls getShellConfig to parse and check that config; any problem there
 * becomes an Error result before anything runs. It then builds the alarm text and, if a phone is
 * configured, sends an SMS through SmsSpi. Next it runs the command with that text plus the alarm
 * and trigger data as JSON, and wraps the output in a Success result. Any exception from these
 * steps becomes an Error result carrying the exception message.
 */
package kd.bos.ha.watch.action.spi;

import java.io.File;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.util.SmsUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行Shell文件Spi，用于外部处理报警信息
 */
public class ShellSpi implements ActionSpi {
    private static Logger logger = LoggerFactory.getLogger(ShellSpi.class);

    @Override
    public String getType() {
        // Same string as the class's simple name.
        return "ShellSpi";
    }

    /**
     * Config errors return Error without running the shell.
     */
    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        logger.info("Prepare the task execute of shell spi, action is : " + action.getName());
        String msg = "";
        ShellSpiConfig spiConfig = null;
        try {
            // The exception messages thrown by getShellConfig become the Error description
            // unchanged.
            spiConfig = getShellConfig(action.getName(), action.getConfig());
        }
        catch (Exception e) {//配置文件错误
            logger.error("Shell:" + e.getMessage());
            return ActionExecResult.WithResult(ActionResultEnum.Error, e.getMessage());
        }

        try {
            // Multi-line text that includes state, passed to the shell together with the alarm and
            // trigger data as JSON.
            String msgContent = "HaWatch" + System.getProperty("line.separator") + SpiUtil
                .GetAlarmMsgDesc(triggerData, alarm, true, true);
            logger.warn("[==HaWatch-ShellSpi executed!==] Action: [" + action.getName() + "], AlarmInfo:"
                + msgContent);

            //发短信
            if (StringUtils.isNotEmpty(spiConfig.getPhone())) {
                // SmsSpi reads the action config again, this time as its own config type. Its
                // returned result is not checked here. An exception it throws, for example from a
                // malformed SMS system property, is caught below, so the shell never runs.
                SmsSpi smsSpi = new SmsSpi();
                smsSpi.execute(action, triggerData, alarm, "触发Shell，原因：");
            }
            //调用shell
            String alarmJson = JSONUtils.toString(alarm);
            String triggerDataJson = JSONUtils.toString(triggerData);
            // Output over 500 characters is cut to the first 500 before it goes into the
            // description.
            String execResult =
                SmsUtil.execShell(spiConfig.getShellCmd(), msgContent, alarmJson, triggerDataJson);
            if (execResult.length() > 500)
                execResult = execResult.substring(0, 500);
            // Logged only after the command has returned.
            logger.info("exec shell: " + spiConfig.getShellCmd() + ", alarm is : " + action.getAlarmName());
            // The description is the shell output and the alarm text joined by " | ".
            return ActionExecResult.WithResult(ActionResultEnum.Success, execResult + " | " + msgContent);
        }
        catch (Exception e) {//运行错误
            logger.error(e.getMessage(), e);
            // For example, a failure with message "x" gives the description "Error exec shell
            // spi:x".
            msg = "Error exec shell spi:" + e.getMessage();
            return ActionExecResult.WithResult(ActionResultEnum.Error, msg);
        }
    }

    /**
     * 获取配置
     * 
     * @param actionName
     * @param configJson
     * @return
     */
    private ShellSpiConfig getShellConfig(String actionName, String configJson) {
        ShellSpiConfig apiConfig = null;
        // Both null and empty config strings fail here.
        if (StringUtils.isEmpty(configJson)) {
            throw new RuntimeException("ShellSpi-配置文件不能为空,action is " + actionName);
        }
        //读取配置文件
        try {
            apiConfig = JSONUtils.cast(configJson, ShellSpiConfig.class, true);
        }
        catch (Exception e) {
            throw new RuntimeException(
                "ShellSpi-Error reading json from action config, action is " + actionName);
        }

        String shellCmd = apiConfig.getShellCmd();

        if (StringUtils.isEmpty(shellCmd)) {
            throw new RuntimeException(
                "ShellSpi-Error reading from action config -ShellCmd " + "cannot be empty, action is "
                    + actionName);
        }
        // Only existence is checked. A relative path is resolved against the JVM's working
        // directory.
        File file = new File(shellCmd);
        if (!file.exists())
            throw new RuntimeException("Shell not exists:" + shellCmd);
        return apiConfig;
    }
}
