/*
 * Lists the four database kinds that KSQL translation can target.
 */
package kd.bos.xdb.datasource;

public enum DBType {
    mysql, oracle, dm, postgresql;
}
