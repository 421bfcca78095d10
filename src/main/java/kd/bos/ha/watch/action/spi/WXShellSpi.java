/*
 * Runs the shell command file named in an action's JSON config, passing it an alarm text, as the
 * action type whose getType key is WXShellSpi. execute first parses and checks the config through
 * getShellConfig, then builds the message from a fixed header line plus SpiUtil's alarm
 * description, runs the command through SmsUtil and folds the outcome into an ActionExecResult. A
 * failure in either phase returns an Error result carrying the exception message instead of
 * throwing.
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
 * WX Shell Spi
 **/
public class WXShellSpi implements ActionSpi {
    private static Logger logger = LoggerFactory.getLogger(WXShellSpi.class);

    public WXShellSpi() {
    }
    @Override
    public String getType() {
        return "WXShellSpi";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm){
        logger.info("Prepare the task execute of wxMsg shell spi, action is : " + action.getName());
        String msg = "";
        ShellSpiConfig wxspiConfig = null;
        // Config problems come back as an Error result holding the message thrown by
        // getShellConfig, so the caller never sees the exception.
        try{
            wxspiConfig = getShellConfig(action.getName(),action.getConfig());
        }catch (Exception e) {
            logger.error("WXShell:" + e.getMessage());
            return ActionExecResult.WithResult(ActionResultEnum.Error, e.getMessage());
        }

        try {
            String msgContent = "HaWatch" + System.getProperty("line.separator") +SpiUtil.GetAlarmMsgDesc(triggerData,alarm,true,true);
            logger.warn("[==HaWatch-WXShellSpi executed!==] Action: [" + action.getName() + "], AlarmInfo:" + msgContent);
            String execResult = SmsUtil.execShell(wxspiConfig.getShellCmd(),msgContent);
            // Command output is cut to its first 500 characters before it goes into the result,
            // which then holds that output, a separator and the full message text.
            if(execResult.length()>500) {
                execResult = execResult.substring(0, 500);
            }
            logger.info("exec wxmsg shell: "+wxspiConfig.getShellCmd()+", alarm is : "+action.getAlarmName() );
            return ActionExecResult.WithResult(ActionResultEnum.Success, execResult+ " | "+ msgContent);
        } catch(Exception e){
            logger.error(e.getMessage(), e);
            msg = "Error exec wxmsg spi:" + e.getMessage();
            return ActionExecResult.WithResult(ActionResultEnum.Error, msg);
        }
    }

    /**
     * Throws for an empty config, JSON that cannot be cast, an empty shellCmd, or a shellCmd that
     * names no existing file; the whole string is checked as one path, so it must point to a file
     * on this host.
     */
    private ShellSpiConfig getShellConfig(String actionName, String configJson) {
        ShellSpiConfig apiConfig = null;
        if (StringUtils.isEmpty(configJson)) {
            throw new RuntimeException( "WXShellSpi-配置文件不能为空,action is " + actionName);
        }
        try {
            apiConfig = JSONUtils.cast(configJson, ShellSpiConfig.class, true);
        } catch (Exception e) {
            throw new RuntimeException("WXShellSpi-Error reading json from action config, action is " + actionName);
        }

        String shellCmd = apiConfig.getShellCmd();
        if (StringUtils.isEmpty(shellCmd)) {
            throw new RuntimeException("WXShellSpi-Error reading from action config -ShellCmd cannot be empty, action is " + actionName);
        }
        File file = new File(shellCmd);
        if (!file.exists()) {
            throw new RuntimeException("WXShellSpi not exists:" + shellCmd);
        }
        return apiConfig;
    }

}
