/*
 * Mutable bean with no logic; ActionSpi.execute receives it together with the trigger data and the
 * alarm. config is JSON text read into the matching config class, such as ShellSpiConfig for shell
 * actions.
 */
package kd.bos.ha.watch.action;

import kd.bos.ha.watch.alarm.AlarmState;

/**
 * 报警动作配置：报警进入state状态时，按actionType执行对应的spi，config为spi的json配置。
 * alarmName、category、metricName在读取报警列表时由所属报警填入。
 */
public class Action {
    private String name;
    /**
     * Compared with ActionSpi.getType to choose which spi runs this action.
     */
    private String actionType;
    private AlarmState state;
    /**
     * JSON whose keys are the bean properties of the spi's config class, for example phone and
     * shellCmd for ShellSpiConfig.
     */
    private String config;
    private String alarmName;
    private String category;
    private String metricName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public AlarmState getState() {
        return state;
    }

    public void setState(AlarmState state) {
        this.state = state;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }
}
