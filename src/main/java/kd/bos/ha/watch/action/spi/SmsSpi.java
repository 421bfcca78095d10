/*
 * Action of type "SmsSpi" that sends the alarm description as a text message to the phone value in
 * the action's JSON config. Each execute call rebuilds the SMS gateway settings, either from the
 * system property ha.watch.smsapiconfig or, when that is empty, from SmsApiConfig.properties on
 * the classpath. It then validates the action config, formats the message with SpiUtil and hands
 * phone, text, new alarm state and gateway settings to SmsUtil. PauseServiceSpi and StopServiceSpi
 * call the four-argument execute directly to prefix their own reason text.
 */
package kd.bos.ha.watch.action.spi;

import com.google.common.base.Splitter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionResultEnum;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.util.SmsUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class SmsSpi implements ActionSpi {
    private static final String ConfigKey_SmsApi = "ha.watch.smsapiconfig";
    private static Log logger = LogFactory.getLog(SmsSpi.class);

    @Override
    public String getType() {
        return "SmsSpi";
    }

    @Override
    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm) {
        // The interface entry point passes an empty prefix, so the message is exactly SpiUtil's
        // default description.
        return execute(action, triggerData, alarm, "");
    }

    public ActionExecResult execute(Action action, ActionTriggerData triggerData, Alarm alarm,
        String smsRemark) {
        logger.info("Prepare the task execute of sms spi, action is : " + action.getName());
        String msg = "";
        // Gateway settings are read before the try blocks, so an exception raised while building
        // them leaves this method instead of becoming an Error result.
        SmsApiConfig smsApiConfig = getSmsApiConfig();
        SmsSpiConfig spiConfig = null;
        try {
            spiConfig = getSmsConfig(action.getName(), action.getConfig());
        }
        catch (Exception e) {//配置文件错误
            logger.error(e.getMessage());
            return ActionExecResult.WithResult(ActionResultEnum.Error, e.getMessage());
        }

        try {
            // smsRemark is prepended with no separator, so a caller's prefix such as
            // StopServiceSpi's reads straight into the "[alarm name]" header.
            String content = smsRemark + SpiUtil.GetAlarmMsgDesc(triggerData, alarm);
            logger.warn("[==HaWatch-SmsSpi executed!==] Action: [" + action.getName() + "], AlarmInfo:"
                + content);
            // The new state is passed so SmsUtil can tell alarm and recovery messages apart (the
            // alarm itself still holds the old state while its actions run).
            SmsUtil.sendSmsMessage(spiConfig.getPhone(), content, triggerData.getNewState(), smsApiConfig);
            logger.info("send msg," + spiConfig.getPhone() + ", alarm is : " + action.getAlarmName());
            return ActionExecResult.WithResult(ActionResultEnum.Success, content);
        }
        catch (Exception e) {//运行错误
            logger.error(e.getMessage(), e);
            msg = "Error exec sms spi:" + e.getMessage();
            return ActionExecResult.WithResult(ActionResultEnum.Error, msg);
        }
    }

    private SmsSpiConfig getSmsConfig(String actionName, String configJson) {
        SmsSpiConfig apiConfig = null;
        if (StringUtils.isEmpty(configJson)) {
            throw new RuntimeException("SmsSpi-配置文件不能为空,action is " + actionName);
        }
        //读取配置文件
        try {
            apiConfig = JSONUtils.cast(configJson, SmsSpiConfig.class, true);
        }
        catch (Exception e) {
            throw new RuntimeException("SmsSpi-Error reading json from action config, action is " + actionName);
        }

        // A parsed config without a phone value is rejected here, so sending is only attempted
        // with a target number.
        if (StringUtils.isEmpty(apiConfig.getPhone())) {
            throw new RuntimeException("SmsSpi-Error reading from action config " + "- phone name cannot be empty, action is "
                    + actionName);
        }
        return apiConfig;
    }

    private SmsApiConfig getSmsApiConfig() {
        Map<String, String> map = null;
        // The property holds comma-separated key=value pairs using the keys read below; for
        // example "kd.sms.clientID=a, kd.sms.smsCode=b" gives two entries with spaces trimmed.
        // Guava's map splitter throws on a pair without "=" or on a repeated key.
        String providers = System.getProperty(ConfigKey_SmsApi, "");
        if (StringUtils.isNotEmpty(providers)) {
            map = Splitter.onPattern(",").trimResults().withKeyValueSeparator("=").split(providers);
        }
        else {
            map = new HashMap<>();
            // When the resource cannot be read the error is logged and the map stays empty, so
            // every gateway setting below ends up null.
            try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("SmsApiConfig.properties")) {
                Properties prop = new Properties();
                prop.load(in);
                Iterator<String> it = prop.stringPropertyNames().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    map.put(key, prop.getProperty(key));
                }
            } catch (Exception ex) {
                logger.error("Error when load config from SmsApiConfig.properties: " + ex.getMessage());
            }
        }

        if (map != null) {
            // A key absent from the source map leaves the matching setting null; nothing here
            // checks that the settings are complete.
            SmsApiConfig smsApiConfig = new SmsApiConfig();
            smsApiConfig.setApiUrl(map.get("kd.sms.apiUrl"));
            smsApiConfig.setClientID(map.get("kd.sms.clientID"));
            smsApiConfig.setClientSecret(map.get("kd.sms.clientSecret"));
            smsApiConfig.setSmsCode(map.get("kd.sms.smsCode"));
            smsApiConfig.setSmsCodeAlarm(map.get("kd.sms.smsCodeAlarm"));
            smsApiConfig.setSmsCodeOK(map.get("kd.sms.smsCodeOK"));
            smsApiConfig.setCountryCode(map.get("kd.sms.countryCode"));
            smsApiConfig.setSignature(map.get("kd.sms.signature"));
            return smsApiConfig;
        }
        return null;
    }
}
