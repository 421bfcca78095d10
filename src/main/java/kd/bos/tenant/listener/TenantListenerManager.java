/*
 * Keeps an in-memory cache of the tenant list and of each tenant's data-center JSON, both read
 * from configuration, and turns changes to them into add and remove callbacks on registered
 * TenantListener instances. The static initializer fills the cache, registers a watcher on the
 * tenant-list key and then one watcher per cached tenant. List changes are matched by tenantid;
 * one tenant's data changes are matched by datacenterid. In both paths listeners are notified
 * before the cached string is replaced, so each diff is taken against the previously seen value.
 */
package kd.bos.tenant.listener;

import com.alibaba.druid.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.ClusterUtil;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;

public class TenantListenerManager {

    private static final String MC_ALLTENANT_KEY = "mc.tenant.ids";
    /**
     * Per-tenant key pattern; tenant number t1 gives mc.tenant.t1.data, whose value is a JSON
     * array of data-center objects.
     */
    private static final String MC_TENANT_ALLDATA_KEY = "mc.tenant.%s.data";

    // 缓存中存放所有租户列表的键
    private static final String tenantIdsKey = "tenantIds";
    private static final String addKey = "add";
    private static final String removeKey = "remove";
    /**
     * Holds the last seen tenant-list JSON under tenantIdsKey and each tenant's last seen data
     * JSON under its tenant number; watchers read it as the old side of each diff and overwrite it
     * afterwards.
     */
    private static Map<String, String> zkDataValues = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a listener added while callbacks run does not disturb the loop in
     * progress, which iterates a snapshot.
     */
    private static List<TenantListener> dcls = new CopyOnWriteArrayList<TenantListener>();
    private static Log logger = LogFactory.getLog(TenantListenerManager.class);

    static {
        String tenantIdsValue = ConfigurationUtil.getString(MC_ALLTENANT_KEY);
        // 初始化zk数据
        if (StringUtils.isEmpty(tenantIdsValue)) {
            // An empty string rather than null is stored because ConcurrentHashMap rejects null
            // values; the first list change then diffs against an empty list and reports every
            // tenant as added.
            zkDataValues.put(tenantIdsKey, "");
        } else {
            zkDataValues.put(tenantIdsKey, tenantIdsValue);
            List<Map<String, Object>> list = jsonStrCastToMapList(tenantIdsValue);
            for (Map<String, Object> map : list) {
                String tenantNumber = String.valueOf(map.get("tenantnumber"));
                String tenantdata = ConfigurationUtil
                        .getString(String.format(MC_TENANT_ALLDATA_KEY, tenantNumber));
                // A tenant with no data gets no cache entry, so the initial watch loop below never
                // watches it; it is watched here instead.
                if (StringUtil.isEmpty(tenantdata)) {
                    zkListenerTenant(tenantNumber);
                    continue;
                }
                zkDataValues.put(tenantNumber, tenantdata);
            }

        }

        // Besides the per-tenant watchers, this callback is the only path that starts watching
        // tenants appearing after startup.
        ConfigurationUtil.observeChange(MC_ALLTENANT_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // 租户列表变更时通知监听者
                Map<String, List<TenantListenerInfo>> result = compareTenantIdListStr(
                        zkDataValues.get(tenantIdsKey), String.valueOf(newValue));
                // 遍历结果
                Iterator<Entry<String, List<TenantListenerInfo>>> itr = result.entrySet().iterator();
                Entry<String, List<TenantListenerInfo>> entry;
                while (itr.hasNext()) {
                    entry = itr.next();
                    String tempKey = entry.getKey();
                    // 传入监听对象
                    for (TenantListenerInfo info : entry.getValue()) {
                        // Each TenantListenerInfo goes to every listener in registration order,
                        // one callback per tenant, before that tenant's cache entry is touched.
                        for (TenantListener dcl : dcls) {
                            if (addKey.equals(tempKey)) {
                                dcl.onTenantAccountsAdded(info);
                            } else if (removeKey.equals(tempKey)) {
                                dcl.onTenantAccountsRemoved(info);
                            }
                        }
                        // Only added tenants are cached and watched here; for removed tenants the
                        // callbacks are the only effect of this loop.
                        if (addKey.equals(tempKey)) {
                            // 缓存-增加
                            zkDataValues.put(info.getTenantnumber(), info.getTenantData());
                            // 进行租户数据监听
                            zkListenerTenant(info.getTenantnumber());
                        }
                    }
                }
                // 缓存-重新设置zk缓存数据
                zkDataValues.put(tenantIdsKey, String.valueOf(newValue));
            }
        });
        // 初始化
        for (String tenantNumber : zkDataValues.keySet()) {
            // Skips the list entry so only tenant numbers get watchers; tenants with empty data
            // were watched above and have no cache key, so they are not reached here.
            if (!tenantIdsKey.equalsIgnoreCase(tenantNumber)) {
                zkListenerTenant(tenantNumber);
            }
        }
    }

    /**
     * Listeners get only changes observed after registration; the current state is not replayed
     * and can be read through getTenantData.
     */
    public static void addTenantListener(TenantListener dcl) {
        dcls.add(dcl);
    }

    /**
     * Returns null for a tenant with no cache entry, as for one whose data was empty; passing
     * tenantIdsKey returns the tenant-list JSON.
     */
    public static String getTenantData(String tenantNumber) {
        return zkDataValues.get(tenantNumber);
    }

    private static void zkListenerTenant(final String tenantNumber) {
        final String tenantKey = String.format(MC_TENANT_ALLDATA_KEY, tenantNumber);
        ConfigurationUtil.observeChange(tenantKey, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                Map<String, TenantListenerInfo> result = compareTenantDataStr(tenantNumber,
                        zkDataValues.get(tenantNumber), String.valueOf(newValue));
                // 遍历结果
                Iterator<Entry<String, TenantListenerInfo>> itr = result.entrySet().iterator();
                Entry<String, TenantListenerInfo> entry;
                while (itr.hasNext()) {
                    entry = itr.next();
                    String tempKey = entry.getKey();
                    TenantListenerInfo info = entry.getValue();
                    // 传入监听对象
                    for (TenantListener dcl : dcls) {
                        if (addKey.equals(tempKey)) {
                            dcl.onTenantAccountsAdded(info);
                        } else if (removeKey.equals(tempKey)) {
                            dcl.onTenantAccountsRemoved(info);
                        }
                    }
                }
                // Written after the callbacks so the next change is compared with this value;
                // String.valueOf keeps it non-null, as ConcurrentHashMap requires.
                zkDataValues.put(tenantNumber, String.valueOf(newValue));
            }
        });

    }

    /**
     * Diffs two data-center arrays by datacenterid and returns an add and a remove entry only when
     * each is non-empty, each holding one info with all of this tenant's accounts on that side.
     * Example: old ids 1 and 2, new ids 2 and 3 give add with account 3 and remove with account 1;
     * id 2 yields nothing even if its other fields changed.
     */
    private static Map<String, TenantListenerInfo> compareTenantDataStr(String tenantNumber, String oldStr,
                                                                        String newStr) {
        Map<String, TenantListenerInfo> resultMap = new HashMap<String, TenantListenerInfo>();
        List<Map<String, Object>> list = jsonStrCastToMapList(oldStr);
        Map<String, Map<String, Object>> oldMap = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> map : list) {
            // Entries sharing a datacenterid collapse to the last one read.
            String accountId = String.valueOf(map.get("datacenterid"));
            oldMap.put(accountId, map);
        }

        list = jsonStrCastToMapList(newStr);
        Map<String, Map<String, Object>> newMap = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> map : list) {
            String accountId = String.valueOf(map.get("datacenterid"));
            newMap.put(accountId, map);
        }
        // 先获取需要新增的地址
        List<Account> accountAddList = new ArrayList<Account>();
        for (Entry<String, Map<String, Object>> entry : newMap.entrySet()) {
            // 新数据集合中有，旧数据集合中没有的，需要新增的地址
            String key = entry.getKey();
            if (!oldMap.containsKey(key)) {
                Map<String, Object> map = entry.getValue();
                if (map.isEmpty()) {
                    continue;
                }
                accountAddList.add(MCApiUtil.getAccount(map));
            }
        }
        if (!accountAddList.isEmpty()) {
            TenantListenerInfo info = new TenantListenerInfo();
            info.setAccountList(accountAddList);
            info.setTenantnumber(tenantNumber);
            resultMap.put(addKey, info);
        }

        List<Account> accountRemoveList = new ArrayList<Account>();
        for (Entry<String, Map<String, Object>> entry : oldMap.entrySet()) {
            // 旧数据集合中有，新数据集合中没有的，需要删除的地址
            String key = entry.getKey();
            if (!newMap.containsKey(key)) {
                Map<String, Object> map = entry.getValue();
                if (map.isEmpty()) {
                    continue;
                }
                accountRemoveList.add(MCApiUtil.getAccount(map));
            }
        }
        if (!accountRemoveList.isEmpty()) {
            TenantListenerInfo info = new TenantListenerInfo();
            info.setAccountList(accountRemoveList);
            info.setTenantnumber(tenantNumber);
            resultMap.put(removeKey, info);
        }
        return resultMap;
    }

    /**
     * Diffs two tenant lists by tenantid and always returns both add and remove keys, possibly
     * with empty lists, one info per changed tenant built from data read from configuration now,
     * not from the cache. Example: old ids A and B, new ids B and C give add holding C and remove
     * holding A.
     */
    private static Map<String, List<TenantListenerInfo>> compareTenantIdListStr(String oldStr, String newStr) {
        Map<String, List<TenantListenerInfo>> result = new HashMap<String, List<TenantListenerInfo>>();
        List<Map<String, Object>> oldList = jsonStrCastToMapList(oldStr);
        Map<String, Map<String, Object>> oldIdMap = new HashMap<>();
        for (Map<String, Object> map : oldList) {
            String tenantidStr = String.valueOf(map.get("tenantid"));
            oldIdMap.put(tenantidStr, map);
        }

        List<Map<String, Object>> newList = jsonStrCastToMapList(newStr);
        Map<String, Map<String, Object>> newIdMap = new HashMap<>();
        for (Map<String, Object> map : newList) {
            String tenantidStr = String.valueOf(map.get("tenantid"));
            newIdMap.put(tenantidStr, map);
        }
        // 先获取需要新增的地址租户
        List<TenantListenerInfo> addList = new ArrayList<>();
        for (Entry<String, Map<String, Object>> entry : newIdMap.entrySet()) {
            // 新数据集合中有，旧数据集合中没有的，需要新增的地址
            String key = entry.getKey();
            if (!oldIdMap.containsKey(key)) {
                Map<String, Object> map = entry.getValue();
                TenantListenerInfo tempInfo = new TenantListenerInfo();
                tempInfo.setTenantnumber(String.valueOf(map.get("tenantnumber")));
                // 获取租户下的地址
                final String tenantKey =  String.format(MC_TENANT_ALLDATA_KEY, tempInfo.getTenantnumber());
                String tenantdata = ConfigurationUtil.getString(tenantKey);
                // An added tenant with no data is not reported; once its data key is watched, the
                // later data change diffs against an absent cache entry and reports every data
                // center as added.
                if (StringUtil.isEmpty(tenantdata)){
                    zkListenerTenant(tempInfo.getTenantnumber());
                    continue;
                }
                tempInfo.setTenantData(tenantdata);
                tempInfo.setAccountList(getAccountList(tenantdata));
                addList.add(tempInfo);
            }
        }
        // 获取需要移除的租户地址
        List<TenantListenerInfo> deleteList = new ArrayList<>();
        for (Entry<String, Map<String, Object>> entry : oldIdMap.entrySet()) {
            // 旧数据集合中有，新数据集合中没有的，需要删除的地址
            String key = entry.getKey();
            if (!newIdMap.containsKey(key)) {
                Map<String, Object> map = entry.getValue();
                TenantListenerInfo tempInfo = new TenantListenerInfo();
                tempInfo.setTenantnumber(String.valueOf(map.get("tenantnumber")));
                // 获取租户下的地址
                final String tenantKey = String.format(MC_TENANT_ALLDATA_KEY, tempInfo.getTenantnumber());
                // Data is read at change time, so a removed tenant whose key is already empty is
                // skipped and no removal is reported.
                String tenantdata = ConfigurationUtil.getString(tenantKey);
                if (StringUtil.isEmpty(tenantdata)){
                    continue;
                }
                tempInfo.setTenantData(tenantdata);
                tempInfo.setAccountList(getAccountList(tenantdata));
                deleteList.add(tempInfo);
            }
        }
        result.put(addKey, addList);
        result.put(removeKey, deleteList);
        return result;
    }

    private static List<Account> getAccountList(String tenantData) {
        List<Account> resultList = new ArrayList<Account>();
        List<Map<String, Object>> list = jsonStrCastToMapList(tenantData);
        // Unlike the data diff, empty objects are not skipped; each element becomes one Account in
        // input order.
        if (!list.isEmpty()) {
            for (Map<String, Object> centerMap : list) {
                Account center = MCApiUtil.getAccount(centerMap);
                resultList.add(center);
            }
        }
        return resultList;
    }

    /**
     * Null or empty input gives a new empty list; a parse failure is logged with the cluster name
     * and rethrown as KDException, which during static initialization stops the class from
     * loading.
     */
    private static List<Map<String, Object>> jsonStrCastToMapList(String jsonStr) {
        if (StringUtils.isEmpty(jsonStr)) {
            return new ArrayList<Map<String, Object>>();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            list = (List) JSONUtils.cast(jsonStr, ArrayList.class, new Class[]{HashMap.class});
            return list;
        } catch (IOException e) {
            String erroString = ClusterUtil.getClusterNameForUsingDataCenter() + String.format("json串解析-->List<Map<String,Object>>出错。value=%s", jsonStr);
            logger.error(erroString, e);
            throw new KDException(BosErrorCode.jSONParsing, erroString);
        }
    }
}
