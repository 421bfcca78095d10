/*
 * Names the database that a request goes to, with optional per-table overrides of that name. Keys
 * are trimmed and lower-cased, so of(" WF ") finds the shared workflow route under "wf". The of
 * registry returns one shared instance per key. The public constructor builds an unshared route.
 * getTableRouteKey falls back to the route's own key when no table override matches.
 */
package kd.bos.db;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据库和表的的路由信息
 */
public class DBRoute {
    public static final DBRoute other = new DBRoute("");
    public static final DBRoute basedata = new DBRoute("basedata"); // 基础数据
    /**
     * base and main are the very same object as basedata, so they share its table overrides.
     */
    public static final DBRoute base = basedata;
    public static final DBRoute main = basedata; // 主数据库
    public static final DBRoute workflow = new DBRoute("wf"); // 流程
    public static final DBRoute log = new DBRoute("log"); // 日志
    public static final DBRoute permission = new DBRoute("permission"); // 权限
    public static final DBRoute qing = new DBRoute("qing");

    /**
     * Registry behind of(); the static block puts in six entries, and base and main need none of
     * their own.
     */
    private static final Map<String, DBRoute> sharedDBRouteMap = new ConcurrentHashMap<>();

    static {
        sharedDBRouteMap.put(other.getRouteKey(), other);
        sharedDBRouteMap.put(basedata.getRouteKey(), basedata);
        sharedDBRouteMap.put(workflow.getRouteKey(), workflow);
        sharedDBRouteMap.put(log.getRouteKey(), log);
        sharedDBRouteMap.put(permission.getRouteKey(), permission);
        sharedDBRouteMap.put(qing.getRouteKey(), qing);
    }

    public static DBRoute of(String routeKey) {
        // Null becomes "", so of(null) returns other.
        routeKey = routeKey == null ? "" : routeKey.trim().toLowerCase();
        DBRoute route = sharedDBRouteMap.get(routeKey);
        if (route == null) {
            // 未声明的路由自动创建并共享
            route = sharedDBRouteMap.computeIfAbsent(routeKey, key -> new DBRoute(key));
        }
        return route;
    }

    public static String getRouteKey(DBRoute dbRoute) {
        // A null route is treated as other, giving "".
        return dbRoute == null ? other.getRouteKey() : dbRoute.getRouteKey();
    }

    private String routeKey;
    /**
     * Created lazily by setTableRouteKey; access is guarded by this object's monitor in the
     * synchronized methods.
     */
    private Map<String, String> tableRouteMap; // Key:table(with lower case), Value:RouteKey

    public DBRoute(String routeKey) {
        setRouteKey(routeKey);
    }

    protected void setRouteKey(String routeKey) {
        this.routeKey = routeKey == null ? "" : routeKey.trim().toLowerCase();
    }

    public String getRouteKey() {
        return this.routeKey;
    }

    /**
     * 根据表名获取该表对应的RouteKey。如果没有取本DBRoute的RouteKey
     *
     * @param table
     * @return
     */
    public synchronized String getTableRouteKey(String table) {
        if (tableRouteMap != null) {
            // The table is normalized the same way as in setTableRouteKey, so "T_A " matches an
            // entry stored for "t_a"; a null table throws NullPointerException.
            String routeKey = tableRouteMap.get(table.trim().toLowerCase());
            if (routeKey != null) {
                return routeKey;
            }
        }
        return this.routeKey;
    }

    /**
     * 为表设置不同的RouteKey
     *
     * @param table
     * @param tableRouteKey
     * @return
     */
    public synchronized DBRoute setTableRouteKey(String table, String tableRouteKey) {
        if (tableRouteMap == null) {
            tableRouteMap = new HashMap<>();
        }
        // The table name is normalized but tableRouteKey is stored exactly as given.
        tableRouteMap.put(table.trim().toLowerCase(), tableRouteKey);
        return this;
    }

    /**
     * DBRoute中的表路由信息是否为空
     *
     * @return
     */
    public boolean hasEmptyTableRouteKey() {
        // Reads the map without taking the monitor.
        return tableRouteMap == null || tableRouteMap.size() == 0;
    }

    /**
     * 复制本DBRoute对象，生成新的DBRoute。
     * 注：新的DBRoute不会共享表路由信息
     *
     * @param newRouteKey
     * @return
     */
    public synchronized DBRoute copy(String newRouteKey) {
        DBRoute c = new DBRoute(newRouteKey);
        if (!this.hasEmptyTableRouteKey()) {
            // A fresh HashMap, so later overrides on the copy or the source do not reach the
            // other.
            c.tableRouteMap = new HashMap<>(this.tableRouteMap);
        }
        return c;
    }

    @Override
    public String toString() {
        // For example "basedata({})" with no overrides, or "basedata({t_a=log})" with one.
        return routeKey + "(" + (tableRouteMap == null ? "{}" : tableRouteMap) + ")";
    }
}
