/*
 * Builds the human-readable alarm text used by the action implementations. The four-argument
 * GetAlarmMsgDesc assembles a header with the alarm name and an optional state phrase. It follows
 * that with category, metric, dimensions, current values, threshold condition and trigger time,
 * using getValuesWithHumanDesc to format the values in the alarm's unit. The two-argument form is
 * the one the actions call.
 */
package kd.bos.ha.watch.action.spi;

import java.text.SimpleDateFormat;

import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.alarm.AlarmState;
import kd.bos.ha.watch.alarm.Unit;
import kd.bos.ha.watch.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class SpiUtil {
    private static Log logger = LogFactory.getLog(SpiUtil.class);

    /**
     * 获取报警信息描述s
     * 
     * @param triggerData
     * @param alarm
     * @param isDescIncludeAlarmState 消息中是否直接包含报警状态
     * @param isCrlf 是否换行
     * @return
     */
    public static String GetAlarmMsgDesc(ActionTriggerData triggerData, Alarm alarm,
        boolean isDescIncludeAlarmState, boolean isCrlf) {
        String alarmStateDesc = "";
        // The checks run in order and a later match overrides an earlier one: a move from ALARM to
        // OK gives the recovery phrase, any new ALARM state gives the alarm phrase, and anything
        // else falls back to "当前状态:" plus the new state's string form.
        if (isDescIncludeAlarmState) {
            if (triggerData.getOldState().equals(AlarmState.ALARM) && triggerData.getNewState()
                .equals(AlarmState.OK)) {
                alarmStateDesc = "已恢复正常。";
            }
            if (triggerData.getNewState().equals(AlarmState.ALARM)) {
                alarmStateDesc = "发生告警。";
            }
            if (StringUtils.isEmpty(alarmStateDesc)) {
                alarmStateDesc = "当前状态:" + triggerData.getNewState() + "。";
            }
        }
        String crlf = "";
        // With isCrlf the platform line separator follows each segment; otherwise all segments run
        // together on one line.
        if (isCrlf)
            crlf = System.getProperty("line.separator");
        String triggerDataDesc = getValuesWithHumanDesc(triggerData.getValues(), alarm.getUnit());
        String dimesionData =
            (triggerData.getDimensionMap() == null ? "" : triggerData.getDimensionMap().toString());
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, out of shared
        // state.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(triggerData.getTimestamp());
        return "[" + alarm.getName() + "] " + alarmStateDesc + crlf +
            "告警分类: " + alarm.getCategory() + "，" + crlf
            + "指标名称: " + alarm.getMetricName() + "。" + crlf
            + "指标维度: " + dimesionData + "，" + crlf
            + "当前数据: [" + triggerDataDesc + "]，" + crlf
            + "阈值条件: " + alarm.getStatistic().getDesc() + alarm.getComparisonOperator().getDesc() + alarm.getThreshold() +
            alarm.getUnit().getDesc() + "，" + crlf
            + "触发时间: " + timestamp;
    }

    /**
     * 获取报警信息描述s
     * 
     * @param triggerData
     * @param alarm
     * @return
     */

    public static String GetAlarmMsgDesc(ActionTriggerData triggerData, Alarm alarm) {
        return GetAlarmMsgDesc(triggerData, alarm, true, false);
    }

    public static String getValuesWithHumanDesc(Number[] values, Unit unit) {
        StringBuilder sb = new StringBuilder();
        // Each value must be a Double at runtime because of the cast. Results are joined with
        // commas and no trailing separator, so two values give "a,b" and an empty array gives "".
        for (int i = 0; i < values.length; i++) {
            sb.append(CommonUtil.getSizeWithHumanDesc((Double)values[i], unit));
            if (i != values.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
