package kd.bos.xdb.ext;

import kd.bos.xdb.datasource.DBType;

/**
 * Translates KSQL into the dialect of a database.
 */
public interface KSQLTransfer {

    String trans(String ksql, DBType dbType);
}
