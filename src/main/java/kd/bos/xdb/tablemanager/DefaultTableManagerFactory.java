/*
 * Creates one TableManager with the factory and returns it on every call, so its cache is shared.
 */
package kd.bos.xdb.tablemanager;

/**
 * One table manager per factory.
 */
public class DefaultTableManagerFactory implements TableManagerFactory {

    private final TableManager tableManager = new TableManager();

    @Override
    public TableManager getTableManager() {
        return tableManager;
    }
}
