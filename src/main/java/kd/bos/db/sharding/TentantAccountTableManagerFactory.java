/*
 * Gives each tenant and account its own TableManager, created on first request for the key from
 * the current request context and cached from then on.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.tablemanager.DefaultTableManagerFactory;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;

public class TentantAccountTableManagerFactory extends TentantAccountAble implements TableManagerFactory {

    private Map<String, TableManager> thMap = new ConcurrentHashMap<>();

    @Override
    public TableManager getTableManager() {
        return thMap.computeIfAbsent(getTentantAccountKey(), key -> {
            return new DefaultTableManagerFactory().getTableManager();
        }
        );
    }
}
