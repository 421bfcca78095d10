/*
 * Lets development code point chosen route keys at other database URLs. A builder collects
 * route-key-to-URL entries, and setup hands TX a provider built from them. That provider looks up
 * the usual DataSourceInfo and, for a registered key, swaps in one derived from the replacement
 * URL. Each route key's replacement is built once and then cached.
 */
package kd.bos.db.dev;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.datasource.DataSourceInfoProvider;
import kd.bos.db.tx.TX;

public class DevDataSource {

    /**
     * Fills the placeholders of a fixed MySQL URL. quoteReplacement stops a '$' or '\' in a value,
     * for example the password "a$1", from being read by replaceFirst as a group reference.
     */
    private static String mysqlBy(String ip, int port, String db, String user, String password) {
        String pattern = "jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=mysql:jdbc:mysql://{ip}:{port}/{db}?user={user}&password={password}&serverTimezone=Asia/Shanghai&useUnicode=true&characterEncoding=UTF-8&useCursorFetch=true&useServerPrepStmts=true&rewriteBatchedStatements=false&cachePrepStmts=true&prepStmtCacheSize=1024&prepStmtCacheSqlLimit=4096";
        return pattern
                .replaceFirst("\\{ip\\}", Matcher.quoteReplacement(ip))
                .replaceFirst("\\{port\\}", String.valueOf(port))
                .replaceFirst("\\{db\\}", Matcher.quoteReplacement(db))
                .replaceFirst("\\{user\\}", Matcher.quoteReplacement(user))
                .replaceFirst("\\{password\\}", Matcher.quoteReplacement(password));
    }

    /**
     * The fixed parameters are joined on with '&', so partURL must already hold the host, database
     * and the start of a query string, e.g. "host:3306/db?user=u&password=p".
     */
    private static String mysqlBy(String partURL) {
        String pattern = "jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=mysql:jdbc:mysql://{partURL}&serverTimezone=Asia/Shanghai&useUnicode=true&characterEncoding=UTF-8&useCursorFetch=true&useServerPrepStmts=true&rewriteBatchedStatements=false&cachePrepStmts=true&prepStmtCacheSize=1024&prepStmtCacheSqlLimit=4096";
        return pattern
                .replaceFirst("\\{partURL\\}", Matcher.quoteReplacement(partURL));
    }

    public static DevDataSource create() {
        return new DevDataSource();
    }

    /**
     * Passed by reference to the provider made in setup, so entries added later are seen by that
     * provider.
     */
    private Map<String, String> urlMap = new HashMap<>();

    private DevDataSource() {
    }

    public DevDataSource replaceMySQL(String routeKey, String partURL) {
        return this.replace(routeKey, mysqlBy(partURL));
    }

    public DevDataSource replaceMySQL(String routeKey, String ip, int port, String db, String user, String password) {
        return this.replace(routeKey, mysqlBy(ip, port, db, user, password));
    }

    /**
     * Keys are trimmed and lowercased, so " Main " and "main" name the same entry; for a repeated
     * key the last URL is kept.
     */
    public DevDataSource replace(String routeKey, String url) {
        urlMap.put(routeKey.trim().toLowerCase(), url);
        return this;
    }

    /**
     * Call this after the replace calls; it hands a new provider over this builder's map to TX.
     */
    public void setup() {
        TX.__setDataSourceProvider(new DevDataSourceProvider(urlMap));
    }

    private class DevDataSourceProvider implements DataSourceInfoProvider {
        private Map<String, String> urlMap;
        /**
         * Caches replaced infos by lowercased route key. Only the first call for a key builds one,
         * so that call's tenant, account and read-only flag decide the cached result returned to
         * every later call.
         */
        private Map<String, DataSourceInfo> replacedMap = new ConcurrentHashMap<>();

        DevDataSourceProvider(Map<String, String> urlMap) {
            this.urlMap = urlMap;
        }

        @Override
        public DataSourceInfo getDataSourceInfo(String tenantId, String routeKey, String accountId, boolean readOnly) {
            // The usual info is looked up on every call, even when a cached replacement is
            // returned instead.
            DataSourceInfo dsi = DataSourceFactory.getDataSource(tenantId, routeKey, accountId, readOnly);
            String key = routeKey.toLowerCase();
            String url = urlMap.get(key);
            if (url != null) {
                DataSourceInfo new_dsi = replacedMap.get(key);
                if (new_dsi == null) {
                    // The lock plus the second read means DataSourceInfo.replace runs once per
                    // key, even when several threads make their first call at the same time.
                    synchronized (replacedMap) {
                        new_dsi = replacedMap.get(key);
                        if (new_dsi == null) {
                            try {
                                new_dsi = DataSourceInfo.replace(dsi, url);
                                replacedMap.put(key, new_dsi);
                            } catch (RuntimeException e) {
                                throw e;
                            }
                        } // end if (new_dsi == null)
                    } // end synchronized
                } // end if (new_dsi == null)
                return new_dsi;
            } // end if (url != null)

            return dsi;
        }
    }
}
