/*
 * Holds the alarm definitions, parsed from JSON in the ha.watch.alarmlist system property, and
 * answers lookups by category, metric name and alarm name by scanning that in-memory list. A
 * configuration observer reloads the list on change and then passes it to each registered
 * listener. The latest run data per alarm lives in a separate cache that expires when unread,
 * while history entries are only written to the log and history queries are unsupported.
 */
package kd.bos.ha.watch.data;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.ha.watch.action.Action;
import kd.bos.ha.watch.alarm.Alarm;
import kd.bos.ha.watch.alarm.AlarmData;
import kd.bos.ha.watch.alarm.AlarmState;
import kd.bos.ha.watch.util.CommonConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * ZK配置读取
 */
public class ZKMetaStore implements MetaStore {
    private static final String ConfigKey_Alarms = "ha.watch.alarmlist";
    private static Log logger = LogFactory.getLog(ZKMetaStore.class);
    private List<MetaStoreListener> listenerList = new ArrayList<MetaStoreListener>();
    /**
     * 当前告警数据（zk存储）
     */
    private List<Alarm> alarmList = new ArrayList<Alarm>();
    /**
     * 保存最近一次报警、关闭报警、Action执行状态
     */
    Cache<String, AlarmData> alarmDataCache = CacheBuilder.newBuilder()
            .expireAfterAccess(CommonConfig.MaxTime_AlarmState, TimeUnit.SECONDS)
            .build();

    public ZKMetaStore() {
        // The observer is registered before the first load; no listener exists yet at
        // construction, so the initial load notifies nobody.
        initAlarmConfigListener();
        loadMetaData();
    }

    @Override
    public void addListener(MetaStoreListener listener) {
        listenerList.add(listener);
    }

    @Override
    public void removeListener(MetaStoreListener listener) {
        // Only the first equal entry is removed, and addListener does not stop the same listener
        // being added twice.
        if (listenerList.contains(listener)) {
            listenerList.remove(listener);
        }
    }

    @Override
    public void reloadMetaData() {
        loadMetaData();
        // Listeners are called even when the load failed, in which case they receive the unchanged
        // previous list.
        for (MetaStoreListener l : listenerList) {
            l.afterReloadAlarmList(alarmList);
        }
    }

    private void loadMetaData() {
        List<Alarm> alarms = getAlarmsFromJson();
        // A null result, from an empty property or a parse failure, leaves the current alarms in
        // place.
        if (alarms != null) {
            // An alarm that stays in the list keeps its state, so a changed threshold turns it back to OK.
            for (Alarm alarm : alarms) {
                Alarm old = getAlarm(alarm.getCategory(), alarm.getMetricName(), alarm.getName());
                if (old != null) {
                    alarm.setState(old.getState());
                }
            }
            // The new list replaces the old one by reassignment, so a caller still holding the
            // list from an earlier getAlarms keeps seeing the old alarms.
            alarmList = alarms;
        }
    }

    /**
     * 判断报警是否开启
     */
    @Override
    public boolean getAlarmEnabled(String category, String metricName) {
        // True when any alarm exists for the pair, whatever its name or state.
        return alarmList.stream().filter(s -> s.getCategory().equals(category) && s.getMetricName().equals(metricName)).count() > 0;
    }

    /**
     * 获取报警列表
     */
    @Override
    public List<Alarm> getAlarms() {
        return alarmList;
    }

    /**
     * 获取单个Alarm
     */
    @Override
    public Alarm getAlarm(String category, String metricName, String alarmName) {
        // If the JSON holds several alarms with the same three names, only the first is ever
        // found.
        Optional<Alarm> alarm = alarmList.stream().filter(
            s -> s.getCategory().equals(category) && s.getMetricName().equals(metricName) && s.getName().equals(alarmName))
            .findFirst();
        if (alarm.isPresent()) {
            return alarm.get();
        }
        return null;
    }

    /**
     * 获取指定的alarm action
     */
    @Override
    public Action getAlarmAction(Alarm alarm, String actionName) {
        if (alarm == null || alarm.getActions() == null) {
            return null;
        }
        Optional<Action> action = alarm.getActions().stream().filter(s -> s.getName().equals(actionName)).findFirst();
        if (action.isPresent()) {
            return action.get();
        }
        return null;
    }

    @Override
    public List<Action> getAlarmActions(Alarm alarm) {
        if (alarm == null || alarm.getActions() == null) {
            return null;
        }
        return alarm.getActions();
    }

    /**
     * 获取指定状态的报警Action列表
     */
    @Override
    public List<Action> getAlarmActionsByState(Alarm alarm, AlarmState state) {
        List<Action> lstActions = getAlarmActions(alarm);
        if(lstActions!=null){
            // Builds a new list of the actions whose state equals the given one; a null alarm or
            // action list still yields null.
            lstActions = lstActions.stream().filter(s -> s.getState().equals(state)).collect(Collectors.toList());
        }
        return lstActions;
    }

    /**
     * 更新Alarm状态
     */
    @Override
    public boolean updateAlarmState(String category, String metricName, String name, AlarmState state, Date stateUpdatedTimestamp) {
        Alarm alarm = getAlarm(category, metricName, name);
        if (alarm != null) {
            // Changes the alarm object held in the current list; a reload hands the state on to
            // the alarm of the same names.
            alarm.setState(state);
            alarm.setStateUpdatedTimestamp(stateUpdatedTimestamp);
            // False means no alarm of those names exists and nothing was changed.
            return true;
        }
        return false;
    }

    /**
     * 读取Alarm的最近一次更新状态及Action执行状态
     */
    @Override
    public AlarmData getAlarmData(String category, String metricName, String alarmName) {

        //读取指定alarm的actions最后执行时间
        String cacheKey = AlarmData.GetCacheKey(category, metricName, alarmName);
        AlarmData alarmData = alarmDataCache.getIfPresent(cacheKey);
        // A missing entry yields a new AlarmData that is not cached until saveAlarmActionTime or
        // saveAlarmStateTime stores it.
        if (alarmData == null) {
            alarmData = new AlarmData(category, metricName, alarmName);
        }
        return alarmData;
    }

    private void initAlarmConfigListener() {
        ConfigurationUtil.observeChange(ConfigKey_Alarms, (key, newValue) -> {
            reloadMetaData();
        });
    }

    /**
     * 保存Alarm下所有Action及SendNotify执行时间
     */
    @Override
    public void saveAlarmActionTime(AlarmData alarmData) {
        // Both save methods store the object under the same three-name key, so whichever runs last
        // replaces the cached entry.
        putAlarmDataToCache(alarmData);
    }

    /**
     * 保存当前Alarm状态值
     * 可考虑存储到本地以备服务重启后读取
     */
    @Override
    public void saveAlarmStateTime(AlarmData alarmData) {
        putAlarmDataToCache(alarmData);
    }

    /**
     * 保存Alarm状态历史（状态变化时触发）
     */
    @Override
    public void addAlarmStateHistory(String category, String metricName, String name, String state, String reason, Date timestamp, String currData) {
        // Only logs the change; reason and timestamp are not included in the log line.
        logger.info("HaWatch--Add AlarmStateHistory-category:" + category + ",metric:"
                + metricName + ",alarmName:" + name + ",state:" + state + ",currData:" + currData);
    }

    /**
     * 保存AlarmAction状态历史（SendNotify、Action执行时触发）
     */
    @Override
    public void addAlarmActionHistory(String category, String metricName, String alarmName, String actionName, String actionType, String actionResult, String actionDesc, Date timestamp, String currData) {
        logger.info("HaWatch--Add AlarmActionHistory-category:" + category + ",metric:" + metricName
                + ",alarmName:" + alarmName + ",actionName:" + actionName + ",actionType:" + actionType
                + ",currData:" + currData + ",actionDesc:" + actionDesc);
    }

    @Override
    public List<AlarmStateHistory> getAlarmStateAllHistory(String category, String metricName, String alarmName, String state) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<AlarmActionHistory> getAlarmActionAllHistory(String category, String metricName, String alarmName, String actionResult, String actionType) {
        throw new UnsupportedOperationException();
    }

    private List<Alarm> getAlarmsFromJson()
    {
        String json = System.getProperty(ConfigKey_Alarms);
        if(StringUtils.isEmpty(json))
        {
            return null;
        }
        try{
            // Any exception in the cast or in the loop below makes the method return null, so the
            // previous alarm list stays active.
            List<Alarm> lstAlarms = (List<Alarm>)JSONUtils.cast(json,true,List.class,new Class[]{Alarm.class} );
            for(Alarm alarm : lstAlarms){
                for(Action action : alarm.getActions()){
                    // Copies the owning alarm's names onto each action so that an action alone
                    // identifies its alarm.
                    action.setAlarmName(alarm.getName());
                    action.setCategory(alarm.getCategory());
                    action.setMetricName(alarm.getMetricName());
                }
            }
            return lstAlarms;
        }catch (Exception e){
            logger.error("HaWatch--Get Alarm data from json have an exception,json: "+json,e);
            return null;
        }
    }



    private void putAlarmDataToCache(AlarmData alarmData)
    {
        String cacheKey = AlarmData.GetCacheKey(alarmData.getCategory(), alarmData.getMetricName(), alarmData.getAlarmName());
        alarmDataCache.put(cacheKey, alarmData);
    }
}
