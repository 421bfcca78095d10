/*
 * Supplies a TableManager; DefaultTableManagerFactory returns one shared instance.
 */
package kd.bos.xdb.tablemanager;

public interface TableManagerFactory {

    TableManager getTableManager();
}
