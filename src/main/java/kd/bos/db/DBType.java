/*
 * Enumerates target database kinds, each carrying the integer code handed to the KSQL translator.
 */
package kd.bos.db;

/**
 * 目标数据库类型
 */
public enum DBType {
    Oracle(2),
    SQLServer(3),
    PostgreSQL(5),
    MySQL(6),
    DM(11);

    private int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
