package kd.bos.ksql.util;

/**
 * Temp table names: #name is a temp table, ##name a global temp table.
 */
public class UUTN {
    private UUTN() {
    }

    public static boolean isTempTable(String tableName) {
        return tableName != null && tableName.startsWith("#");
    }

    public static boolean isGlobalTempTable(String tableName) {
        return tableName != null && tableName.startsWith("##");
    }
}
