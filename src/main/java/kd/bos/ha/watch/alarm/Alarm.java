/*
 * Plain mutable bean with no logic of its own. It joins an alarm's evaluation settings, its daily
 * active window, its current state with the time that state was set, and the actions to run in
 * each state, all reached through the accessors.
 */
package kd.bos.ha.watch.alarm;

import java.util.Date;
import java.util.List;

import kd.bos.ha.watch.action.Action;

/**
 * 报警配置(ha.watch.alarmlist中的一项)：每period秒按statistic聚合指标数据，与threshold比较，
 * 连续evaluationPeriods个周期结果相同时报警状态变为该结果并执行该状态的动作
 */
public class Alarm {
    /**
     * 报警名称
     */
    private String name;
    /**
     * 监控分类
     */
    private String category;
    /**
     * 指标名称
     */
    private String metricName;
    /**
     * 数据聚合函数
     */
    private Statistic statistic;
    /**
     * 统计周期(秒)
     */
    private int period;
    /**
     * 连续几个周期状态一致才改变报警状态
     */
    private int evaluationPeriods;
    /**
     * Compares each period's aggregate with threshold; that comparison result is what has to
     * repeat for evaluationPeriods periods.
     */
    private ComparisonOperator comparisonOperator;
    /**
     * 阈值，单位为unit
     */
    private double threshold;
    /**
     * The unit in which threshold is expressed; threshold is a double, so fractions such as 0.5
     * fit.
     */
    private Unit unit;
    /**
     * 生效时间段(HH:mm)，含两端
     */
    private String timeFm = "00:00";
    /**
     * Together the two defaults cover the whole day, 00:00 through 23:59 inclusive; both are HH:mm
     * text that this class does not parse, so a malformed time is not caught here.
     */
    private String timeTo = "23:59";
    /**
     * 状态不变时两次动作的最小间隔(秒)
     */
    private int slientPeriod;
    /**
     * 是否执行动作
     */
    private boolean actionEnabled;
    /**
     * 当前状态
     */
    private AlarmState state;
    /**
     * When state was last set; null until it is first set.
     */
    private Date stateUpdatedTimestamp;
    /**
     * 各状态下执行的动作
     */
    private List<Action> actions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Statistic getStatistic() {
        return statistic;
    }

    public void setStatistic(Statistic statistic) {
        this.statistic = statistic;
    }

    /**
     * In seconds: with period 60 and evaluationPeriods 3, a new result must hold for three
     * consecutive 60-second periods, 180 seconds in all, before the state changes.
     */
    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getEvaluationPeriods() {
        return evaluationPeriods;
    }

    public void setEvaluationPeriods(int evaluationPeriods) {
        this.evaluationPeriods = evaluationPeriods;
    }

    public ComparisonOperator getComparisonOperator() {
        return comparisonOperator;
    }

    public void setComparisonOperator(ComparisonOperator comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public String getTimeFm() {
        return timeFm;
    }

    public void setTimeFm(String timeFm) {
        this.timeFm = timeFm;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public int getSlientPeriod() {
        return slientPeriod;
    }

    public void setSlientPeriod(int slientPeriod) {
        this.slientPeriod = slientPeriod;
    }

    /**
     * Defaults to false, Java's boolean default, so the flag says not to run actions unless it is
     * set.
     */
    public boolean isActionEnabled() {
        return actionEnabled;
    }

    public void setActionEnabled(boolean actionEnabled) {
        this.actionEnabled = actionEnabled;
    }

    public AlarmState getState() {
        return state;
    }

    public void setState(AlarmState state) {
        this.state = state;
    }

    public Date getStateUpdatedTimestamp() {
        return stateUpdatedTimestamp;
    }

    public void setStateUpdatedTimestamp(Date stateUpdatedTimestamp) {
        this.stateUpdatedTimestamp = stateUpdatedTimestamp;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it alter this alarm.
     */
    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }
}
