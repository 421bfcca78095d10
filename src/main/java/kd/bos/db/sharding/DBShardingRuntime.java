/*
 * Keeps per-account read/write switches for tables and lets callers block until a set of tables
 * becomes readable or writable. get() returns one cached instance per request account id, and its
 * rwMap holds one entry under "*" for all tables plus entries under lowercased table names. A read
 * or write is allowed only when the "*" entry and every named table's entry permit it, and a table
 * with no entry adds no restriction. The wait methods poll once a second up to the xdb.rw.wait
 * limit, which the static block reads from system properties and refreshes on each configuration
 * change.
 */
package kd.bos.db.sharding;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.RequestContextInfo;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

public class DBShardingRuntime {

    private static final Map<String, DBShardingRuntime> instanceMap = new ConcurrentHashMap<>();
    private static final ShardingConfigLoader shardingConfigLoader;
    private static final String xdb_rw_wait = "xdb.rw.wait";
    private static int waitRWseconds;
    static {
        try {
            shardingConfigLoader = (ShardingConfigLoader)Class.forName("kd.bos.xdb.manager.service.ShardingConfigLoaderImpl").newInstance();
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }

        waitRWseconds = Integer.valueOf(System.getProperty(xdb_rw_wait, "10"));
        ConfigurationUtil.observeChange(xdb_rw_wait, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // newValue is ignored and the system property is read again, so the change takes
                // effect only through that property.
                waitRWseconds = Integer.valueOf(System.getProperty(xdb_rw_wait, "10"));
            }
        });
    }

    public static ShardingConfigLoader getShardingConfigLoader() {
        return shardingConfigLoader;
    }

    /**
     * One instance per account id is created on first use and kept for the life of the map. A null
     * account id makes ConcurrentHashMap throw NullPointerException.
     */
    public static DBShardingRuntime get() {
        String accountId = RequestContextInfo.get().getAccountId();
        return instanceMap.computeIfAbsent(accountId, key -> {
            return new DBShardingRuntime(key);
        });
    }

    /**
     * Encodes a readable/writable pair. For example, of(true, false) returns r1_w0.
     */
    private enum RW {
        r0_w0, r0_w1, r1_w0, r1_w1;

        static RW of(boolean r, boolean w) {
            if (r) {
                return w ? r1_w1 : r1_w0;
            } else {
                return w? r0_w1 : r0_w0;
            }
        }
    }

    private final String accountId;
    private final Map<String, RW> rwMap = new ConcurrentHashMap<>();
    private DBShardingRuntime(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
    private static final String allTableKey = "*";

    /**
     *
     * @param r 可读
     * @param w 可写
     */
    public void setAllTableRW(boolean r, boolean w) {
        rwMap.put(allTableKey, RW.of(r, w));
    }

    /**
     *
     * @param r 可读
     * @param w 可写
     */
    public void setTableRW(boolean r, boolean w, String... tableNames) {
        RW rw = RW.of(r, w);
        for (String tableName : tableNames) {
            // Names are lowercased here and on lookup, so matching ignores case, and a later call
            // for the same table overwrites the earlier one.
            rwMap.put(tableName.toLowerCase(), rw);
        }
    }

    /**
     * 可读
     */
    public boolean candReadTable(String... tableNames) {
        RW allRW = rwMap.get(allTableKey);
        // Only r1_w0 and r1_w1 allow reading. After setAllTableRW(true, false) and
        // setTableRW(false, true, "T1"), reading "t1" is refused by its own entry, although "*"
        // allows it.
        if (allRW != null && allRW != RW.r1_w0 && allRW != RW.r1_w1) {
            return false;
        }
        // A null array checks only the "*" entry.
        if (tableNames != null) {
            for (String tableName : tableNames) {
                RW rw = rwMap.get(tableName.toLowerCase());
                if (rw != null && rw != RW.r1_w0 && rw != RW.r1_w1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 可写
     */
    public boolean canWriteTable(String... tableNames) {
        RW allRW = rwMap.get(allTableKey);
        if (allRW != null && allRW != RW.r1_w1 && allRW != RW.r0_w1) {
            return false;
        }
        if (tableNames != null) {
            for (String tableName : tableNames) {
                RW rw = rwMap.get(tableName.toLowerCase());
                if (rw != null && rw != RW.r1_w1 && rw != RW.r0_w1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 清除读写控制
     */
    public void clearTableRW() {
        rwMap.clear();
    }

    public void waitForReadable(String... tableNames) {
        waitForRW(true, tableNames);
    }

    public void waitForWriteable(String... tableNames) {
        waitForRW(false, tableNames);
    }

    private void waitForRW(boolean read, String... tableNames) {
        // With the default of 10 seconds, maxTS is 10000 ms. The check runs about once a second
        // from t=0, and once more than 10000 ms have passed without success, the method throws.
        long maxTS = waitRWseconds * 1000;
        long ts = System.currentTimeMillis();
        while (true) {
            if (read) {
                if (candReadTable(tableNames)) {
                    return;
                }
            } else {
                if (canWriteTable(tableNames)) {
                    return;
                }
            }
            // The timeout is checked only after a failed test, so one last test always runs before
            // the throw.
            if (System.currentTimeMillis() - ts <= maxTS) {
                try {
                    Thread.sleep(1000);
                    continue;
                } catch (InterruptedException e) {
                    // 被中断时不再等待，按超时处理
                }
            }
            throw new RuntimeException("表等待可" + (read ? "读" : "写") + "超时(>" + waitRWseconds + "s): " + Arrays.toString(tableNames));
        }
    }
}
