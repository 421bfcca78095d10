/*
 * Evaluates every configured alarm against stored metric statistics at a regular interval and
 * fires the alarm's actions when its state settles. The constructor loads one item per alarm from
 * the server's meta store and pairs it with an ActionMonitorWorker. It rebuilds that set whenever
 * the meta store reloads its alarm list. After start(), one background thread sleeps for the
 * configured interval and then lets each worker query new datapoints, push them into its Window's
 * fixed-size GroupFrame and check whether all retained frames agree on a state. An agreed state is
 * written to the meta store and, subject to state, time-of-day and silence rules, drives actions
 * and history records.
 */
package kd.bos.ha.watch.server.monitor;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.action.ActionExecResult;
import kd.bos.ha.watch.action.ActionSpi;
import kd.bos.ha.watch.action.ActionTriggerData;
import kd.bos.ha.watch.action.spi.SpiUtil;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.alarm.AlarmData;
import kd.bos.ha.watch.alarm.AlarmState;
import kd.bos.ha.watch.alarm.ComparisonOperator;
import kd.bos.ha.watch.alarm.Unit;
import kd.bos.ha.watch.data.Datapoint;
import kd.bos.ha.watch.data.GetAlarmStatisticsRequest;
import kd.bos.ha.watch.data.MetaStoreListener;
import kd.bos.ha.watch.server.Monitor;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.ha.watch.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

public class AlarmMonitor implements Monitor<AlarmMonitorItem> {

    /**
     * Names both the system property that holds the properties-format settings and the
     * configuration key watched for changes.
     */
    private static final String ConfigKey_Monitor = "ha.watch.monitor";
    /**
     * These are rewritten by the configuration listener and read by the monitor thread. With no
     * configuration the thread wakes every 30 seconds but evaluates nothing.
     */
    private volatile boolean alarmEnabled = false;
    private volatile int interval = 30;
    private static Log logger = LogFactory.getLog(AlarmMonitor.class);
    private static AlarmMonitor instance = null;

    private WatchServer server;

    // 状态线程
    private volatile boolean isStop = true;


    /**
     * Items and workers are kept in step: each add, remove and clear touches both, while the
     * monitor thread iterates only the workers.
     */
    private CopyOnWriteArrayList<AlarmMonitorItem> items;
    private ConcurrentHashMap<AlarmMonitorItem, ActionMonitorWorker> workers;

    /**
     * Configuration is read before alarms load, and the meta store listener comes last. A later
     * reload of the alarm list replaces every item and worker, which discards their windows and
     * collected frames.
     */
    public AlarmMonitor(WatchServer server) {
        items = new CopyOnWriteArrayList<AlarmMonitorItem>();
        workers = new ConcurrentHashMap<AlarmMonitorItem, ActionMonitorWorker>();
        this.server = server;

        getAlarmConfigData();
        initMonitorConfigListener();

        loadAlarmsData();
        this.server.getMetaStore().addListener(new MetaStoreListener() {

            @Override
            public void afterReloadAlarmList(List<Alarm> alarm) {
                AlarmMonitor.this.reloadAllMonitorItem();
            }

        });
    }

    private void loadAlarmsData() {
        List<Alarm> alarms = server.getMetaStore().getAlarms();
        for (Alarm alarm : alarms) {
            AlarmMonitorItem item = new AlarmMonitorItem();
            item.setAlarm(alarm);
            addMonitorItem(item);
        }
    }

    /**
     * The worker is created before the item is listed. An item equal to an existing one replaces
     * that worker in the map but is appended to the list again.
     */
    public void addMonitorItem(AlarmMonitorItem item) {
        initMonitorItem(item);
        items.add(item);
    }

    private void initMonitorItem(AlarmMonitorItem item) {
        ActionMonitorWorker worker = new ActionMonitorWorker(item);
        workers.put(item, worker);
    }

    public void removeMonitorItem(AlarmMonitorItem item) {
        items.remove(item);
        workers.remove(item);
    }

    public void removeAllMonitorItem() {
        items.clear();
        workers.clear();
    }

    /**
     * Rebuilds from the meta store's current alarm list, and each new window starts from its
     * alarm's stored state.
     */
    public void reloadAllMonitorItem() {
        removeAllMonitorItem();
        loadAlarmsData();
    }

    public boolean isStarted() {
        return !isStop;
    }

    /**
     * The isStop check stops a running monitor from starting a second thread. stop() only sets the
     * flag, so the thread exits after its current sleep and pass over the workers.
     */
    public void start() {
        if (!isStop)
            return;
        isStop = false;
        new Thread(new Runnable() {

            @Override
            public void run() {
                AlarmMonitor.logger.info("HaWatch: start AlarmMonitor thread ...");
                while (!isStop) {
                    loop();
                }
                AlarmMonitor.logger.info("HaWatch: exit AlarmMonitor thread ...");
            }
        }, "ActionMonitor").start();
    }

    public void stop() {
        isStop = true;
    }

    private void loop() {
        try {
            // The sleep comes first, so the first evaluation happens one interval after start.
            // While disabled the thread keeps sleeping, so enabling takes effect within one
            // interval.
            Thread.sleep(interval * 1000);
            if (!alarmEnabled)
                return;
            CommonUtil.DebugLog("====HaWatch.AlarmMonitor-loop====");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Each worker's failure is caught on its own, so one broken alarm neither blocks the
        // others nor ends the thread.
        for (ActionMonitorWorker worker : workers.values()) {
            try {
                worker.work();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void initMonitorConfigListener() {
        // Any change to the key re-reads the system property rather than using the value passed
        // in.
        ConfigurationUtil.observeChange(ConfigKey_Monitor, (key, newValue) -> {
            getAlarmConfigData();
        });
    }

    private void getAlarmConfigData() {

        // Settings are properties text such as "interval=60" and "enable=true" on separate lines.
        // A missing property leaves the current values unchanged.
        String config = System.getProperty(ConfigKey_Monitor);
        try {
            if (config == null)
                return;
            Properties props = new Properties();
            props.load(new StringReader(config));
            interval = Integer.parseInt(props.getProperty("interval", "30"));
            // Intervals of 10 seconds or less are raised to 10, so interval=5 runs every 10
            // seconds.
            if (interval <= 10)
                interval = 10;
            alarmEnabled = Boolean.parseBoolean(props.getProperty("enable", "false"));

        } catch (Exception ex) {
            // A parse failure is only logged, and values parsed before it stay in effect.
            logger.error("ha.watch.monitor configure error:" + ex.getMessage());
        }
    }

    /**
     * Evaluates one alarm: decides when to query, fetches new datapoints, feeds them into its
     * Window and reacts when the retained frames agree on a state.
     */
    private class ActionMonitorWorker {
        private AlarmMonitorItem item;
        private Window window;

        ActionMonitorWorker(AlarmMonitorItem item) {
            this.item = item;
            init();
        }

        public void init() {
            // The window keeps as many frames as the alarm has evaluation periods.
            window = new Window(item.getAlarm(), item.getAlarm().getEvaluationPeriods());
        }

        public void work() {
            // No query is made until one alarm period has passed since the last datapoint
            // received.
            if (!window.shouldQueryNow()) {
                return;
            }
            Alarm alarm = item.getAlarm();
            Date from = null;
            // With no datapoint yet, the query reaches back two periods, so period 60 starts 120
            // seconds ago. Later queries start one period after the last datapoint so that point
            // is not fetched again.
            if (window.lastDataPointDate == null) {
                from = new Date();
                long ts = from.getTime();
                ts -= alarm.getPeriod() * 2 * 1000;
                from.setTime(ts);
            } else {
                long ts = window.lastDataPointDate.getTime();
                ts += alarm.getPeriod() * 1000;
                from = new Date(ts);
            }

            GetAlarmStatisticsRequest request = new GetAlarmStatisticsRequest();
            request.setCategory(alarm.getCategory());
            request.setMetricName(alarm.getMetricName());
            request.setAlarmName(alarm.getName());
            request.setPeriod(alarm.getPeriod());
            request.setStatistics(alarm.getStatistic());
            request.setStartTime(from);
            request.setAlarm(alarm);
            Datapoint[] response = AlarmMonitor.this.server.getMetricDataStore().getAlarmData(request);

            boolean hasData = false;
            Date returnTimestamp = null;
            // A null or empty response leaves the window and its timing untouched, so the next
            // pass queries again from the same start.
            if (response != null && response.length > 0) {
                Datapoint[] points = response;
                if (points != null && points.length > 0) {
                    hasData = true;
                    for (int i = 0; i < points.length; i++) {
                        // Every point goes into the single group frame, whatever its dimension
                        // values.
                        window.addFrame(points[i].getDimensionValues(), points[i].getTimestamp(),
                            points[i].getValues());
                        // The timestamp of the last point in the array sets both the next query
                        // start and the next due time.
                        returnTimestamp = points[i].getTimestamp();
                    }
                }
                if (hasData) {
                    window.setLastDataPointDate(returnTimestamp);
                    checkAlarmState();
                }
            }
        }

        /**
         * The state changes only when the window is full and every frame agrees. An agreed state
         * is stored and passed on even when it equals the old one, and the silence rule governs
         * the repeats.
         */
        private void checkAlarmState() {
            if (window.groupFrame == null) {
                return;
            }
            GroupFrame groupFrame = window.groupFrame;
            AlarmState newState = groupFrame.allSameState();
            if (newState == null) {
                return;
            }

            AlarmState oldState = groupFrame.state;
            groupFrame.state = newState;

            changeAlarmState(groupFrame, oldState, newState);

            // The group's state is saved to the meta store and copied onto the alarm object after
            // every agreed evaluation.
            setLastAlarmStateTimeSum();
        }

        private void changeAlarmState(GroupFrame groupFrame, AlarmState oldState, AlarmState newState) {
            Alarm alarm = item.getAlarm();
            Date timestamp = new Date();
            triggerAction(groupFrame, alarm, oldState, newState, timestamp);
        }

        /**
         * The gates run in order: actions enabled, state rule, daily time window, silence period,
         * insufficient-data rule and actions present. Only after all of them pass is history
         * recorded and actions executed.
         */
        private void triggerAction(GroupFrame groupFrame, Alarm alarm, AlarmState oldState, AlarmState newState,
            Date timestamp) {
            if (!alarm.isActionEnabled())
                return;

            // 仅从非报警状态恢复为正常时不触发
            if (oldState.equals(AlarmState.ALARM) || !newState.equals(AlarmState.OK)) {

            } else {
                // Only a move from a non-ALARM state to OK stops here. INSUFFICIENT_DATA to OK
                // fires nothing, while ALARM to OK and OK to ALARM continue.
                return;
            }

            Date now = new Date();
            // The current time is compared as an HH:mm string with the alarm's from and to
            // strings. With 08:00 to 18:00, a check at 18:01 falls outside and nothing fires.
            String time = new SimpleDateFormat("HH:mm").format(now);
            if (time.compareTo(alarm.getTimeFm()) < 0 || time.compareTo(alarm.getTimeTo()) > 0) {
                return;
            }

            // 判断触发报警时用户配置的沉默时间
            AlarmData lastAlarmData = AlarmMonitor.this.server.getMetaStore().getAlarmData(alarm.getCategory(),
                alarm.getMetricName(), alarm.getName());
            // A repeated state inside the silence period is suppressed, while a changed state
            // always passes.
            if (!checkLastAlarmActionTimeByDimesion(lastAlarmData, oldState, newState, alarm.getSlientPeriod())) {
                return;
            }

            // A move to INSUFFICIENT_DATA fires only if the alarm data already holds a recorded
            // state time.
            if (newState.equals(AlarmState.INSUFFICIENT_DATA) && lastAlarmData.getLastAlarmStateTime() == null)
                return;

            List<Action> actions = getActions(alarm, newState);

            if (actions == null || actions.isEmpty())
                return;

            // 触发报警
            ActionTriggerData actionTriggerData = new ActionTriggerData();
            actionTriggerData.setOldState(oldState);
            actionTriggerData.setNewState(newState);
            actionTriggerData.setTimestamp(timestamp);
            actionTriggerData.setValues(groupFrame.getValues());
            actionTriggerData.setDimensionMap(groupFrame.groupKeyValue);
            String currDataDesc = SpiUtil.getValuesWithHumanDesc(groupFrame.getValues(), alarm.getUnit());

            String msg = SpiUtil.GetAlarmMsgDesc(actionTriggerData, alarm);
            // State history is written once per firing, before any action runs, and only when at
            // least one action exists.
            recordAlarmHistory(alarm, newState, msg, currDataDesc);

            // After this loop the last action time is saved whatever the results, which restarts
            // the silence period.
            for (Action action : actions) {
                ActionSpi actionSpi = AlarmMonitor.this.server.getActionSpiFactory().get(action.getActionType());
                // An action type with no registered SPI is skipped and gets no history entry.
                if (actionSpi == null)
                    continue;
                if (checkActionSpiBySysData(actionSpi)) {
                    // 触发报警
                    ActionExecResult result = actionSpi.execute(action, actionTriggerData, alarm);

                    recordActionHistory(action, result, currDataDesc);
                }
            }

            // 触发结束后，记录最后一次触发时间
            setLastAlarmActionTimeByDimesion(lastAlarmData);
        }

        private boolean checkActionSpiBySysData(ActionSpi actionSpi) {
            return true;
        }

        private void recordActionHistory(Action action, ActionExecResult actionExecResult, String currData) {
            try {
                Date timestamp = new Date();
                AlarmMonitor.this.server.getMetaStore().addAlarmActionHistory(action.getCategory(),
                    action.getMetricName(), action.getAlarmName(), action.getName(), action.getActionType(),
                    actionExecResult.getActionResult().toString(), actionExecResult.getActionDesc(), timestamp,
                    currData);
            } catch (Exception e) {
                AlarmMonitor.logger.error("record action history failed.", e);
            }
        }

        /**
         * Returns true when no action has fired yet. Otherwise it blocks only an unchanged state
         * before last action time plus silientPeriod seconds: with the last action at 10:00:00 and
         * 300, ALARM to ALARM is blocked at 10:03 and allowed at 10:06.
         */
        private boolean checkLastAlarmActionTimeByDimesion(AlarmData alarmData, AlarmState oldState, AlarmState newState,
            int silientPeriod) {
            if (alarmData.getLastAlarmActionTime() == null)
                return true;
            Date now = new Date();
            Date nextActionDate = now;
            nextActionDate = alarmData.getLastAlarmActionTime();
            Calendar c = Calendar.getInstance();
            c.setTime(nextActionDate);
            c.add(Calendar.SECOND, silientPeriod);
            nextActionDate = c.getTime();

            if (oldState.equals(newState) && now.compareTo(nextActionDate) < 0) {
                return false;
            }

            return true;
        }

        /**
         * The time is set on the in-memory alarm data first, and a failed save is only logged.
         */
        private void setLastAlarmActionTimeByDimesion(AlarmData alarmData) {
            try {
                alarmData.setLastAlarmActionTime(new Date());
                AlarmMonitor.this.server.getMetaStore().saveAlarmActionTime(alarmData);
            } catch (Exception e) {
                AlarmMonitor.logger.error("save LastAlarmActionTime failed.", e);
            }
        }

        private void setLastAlarmStateTimeByDimesion(AlarmData alarmData, AlarmState alarmState, GroupFrame groupFrame,
            Unit unit) {
            try {
                alarmData.setAlarmState(alarmState);
                alarmData.setLastAlarmStateTime(new Date());

                String triggerDataDesc = SpiUtil.getValuesWithHumanDesc(groupFrame.getValues(), unit);
                alarmData.setCurrData(triggerDataDesc);

                AlarmMonitor.this.server.getMetaStore().saveAlarmStateTime(alarmData);
            } catch (Exception e) {
                AlarmMonitor.logger.error("save LastAlarmActionTime failed.", e);
            }
        }

        /**
         * Falls back to INSUFFICIENT_DATA when no frame has arrived yet.
         */
        private void setLastAlarmStateTimeSum() {
            AlarmState alarmState = AlarmState.INSUFFICIENT_DATA;
            GroupFrame gf = window.groupFrame;
            if (gf != null) {
                alarmState = gf.state;
            }

            Alarm alarm = item.getAlarm();
            Date timestamp = new Date();
            AlarmMonitor.this.server.getMetaStore().updateAlarmState(alarm.getCategory(), alarm.getMetricName(),
                alarm.getName(), alarmState, timestamp);
            alarm.setState(alarmState);
            alarm.setStateUpdatedTimestamp(timestamp);
        }

        private void recordAlarmHistory(Alarm alarm, AlarmState newState, String msg, String currData) {
            try {
                Date timestamp = new Date();
                AlarmMonitor.this.server.getMetaStore().addAlarmStateHistory(alarm.getCategory(),
                    alarm.getMetricName(), alarm.getName(), newState.toString(), msg, timestamp, currData);
            } catch (Exception e) {
                AlarmMonitor.logger.error("recordAlarmHistory failed.", e);
            }
        }

        /**
         * Actions are looked up per target state, so each state can have its own action list.
         */
        private List<Action> getActions(Alarm alarm, AlarmState newState) {
            return AlarmMonitor.this.server.getMetaStore().getAlarmActionsByState(alarm, newState);
        }
    }

    /**
     * One evaluated datapoint: its time, its raw value and the state its threshold test gave it.
     */
    private class Frame {
        Date timestamp;
        AlarmState state;
        Double value;
    }

    /**
     * Fixed-size sliding history of frames, plus the last state that all of them agreed on.
     */
    private class GroupFrame {
        Map<String, String> groupKeyValue;

        Alarm alarm;
        LinkedList<Frame> frameList;
        AlarmState state;
        int size = 0;

        GroupFrame(Alarm alarm, int size, AlarmState state, Map<String, String> groupKeyValue) {
            this.frameList = new LinkedList<Frame>();
            this.state = state;
            this.size = size;
            this.alarm = alarm;
            // A null dimension map becomes an empty one, so action data always carries a map.
            this.groupKeyValue = groupKeyValue == null ? new HashMap<String, String>() : groupKeyValue;
        }

        public void addFrame(Date timestamp, Double value) {
            // When full, the oldest frame is dropped, so size 3 holding t1, t2, t3 becomes t2, t3,
            // t4.
            if (frameList.size() == size) {
                frameList.remove(0);
            }
            Frame frame = new Frame();
            frame.timestamp = timestamp;
            frame.value = value;
            frameList.add(frame);

            // A missing value counts as INSUFFICIENT_DATA. Otherwise the alarm's comparison
            // operator, threshold and unit decide between ALARM and OK.
            if (value == null) {
                frame.state = AlarmState.INSUFFICIENT_DATA;
            } else {
                if (ComparisonOperator.eval(alarm.getComparisonOperator(), value, alarm.getThreshold(),
                    alarm.getUnit())) {
                    frame.state = AlarmState.ALARM;
                } else {
                    frame.state = AlarmState.OK;
                }
            }
        }

        public Frame lastFrame() {
            if (frameList == null || frameList.size() <= 0) {
                return null;
            }
            return frameList.getLast();
        }

        /**
         * Returns null until size frames exist or when any frames differ. With size 3, ALARM,
         * ALARM, OK gives null, and three ALARM frames give ALARM.
         */
        public AlarmState allSameState() {
            if (frameList.size() < size) {
                return null;
            }
            AlarmState state = frameList.get(0).state;
            for (int i = 1; i < frameList.size(); i++) {
                if (frameList.get(i).state != state) {
                    return null;
                }
            }

            return state;
        }

        /**
         * Values come oldest first with nulls included, as passed to action data and descriptions.
         */
        public Double[] getValues() {
            Double[] values = new Double[frameList.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = frameList.get(i).value;
            }
            return values;
        }
    }

    /**
     * Holds the per-alarm query timing and the lazily created group frame.
     */
    private class Window {

        Alarm alarm;
        int size;
        AlarmState state; // window state

        GroupFrame groupFrame = null;

        Date lastDataPointDate = null;
        Date nextDataPointDate = null;

        public Window(Alarm alarm, int size) {
            this.alarm = alarm;
            this.size = size;
            // Starts from the alarm's persisted state, or INSUFFICIENT_DATA when there is none,
            // which becomes the group frame's initial state.
            this.state = alarm.getState();
            if (this.state == null) {
                this.state = AlarmState.INSUFFICIENT_DATA;
            }
        }

        public void addFrame(Map<String, String> groupKeyValue, Date timestamp, Double value) {
            // The first point's dimension map becomes the group key for all later points.
            if (groupFrame == null) {
                groupFrame = new GroupFrame(alarm, size, state, groupKeyValue);
            }
            groupFrame.addFrame(timestamp, value);
        }

        public void setLastDataPointDate(Date date) {
            this.lastDataPointDate = date;
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // The next query is due one period after the latest datapoint: a point at 10:00:00
            // with period 60 is next due after 10:01:00.
            cal.add(Calendar.SECOND, alarm.getPeriod());
            this.nextDataPointDate = cal.getTime();
        }

        public boolean shouldQueryNow() {
            // With no datapoint yet, every monitor pass queries.
            if (nextDataPointDate == null) {
                return true;
            }
            return nextDataPointDate.getTime() < (System.currentTimeMillis());
        }
    }

}
