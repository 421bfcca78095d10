/*
 * Maps a database type code to a formatter; MySQL and PostgreSQL each get a new instance that
 * writes to a fresh, empty buffer.
 */
package kd.bos.ksql.formater;

import kd.bos.ksql.DbType;

/**
 * A new formatter for a target database on every call.
 */
public class FormaterFactory {
    private FormaterFactory() {
    }

    public static SQLFormater getFormater(int dbType) throws FormaterException {
        switch (dbType) {
        case DbType.MySQL:
            return new MySQLFormater(new StringBuffer());
        case DbType.PostgreSQL:
            return new PostgresSQLFormater(new StringBuffer());
        // Every other code throws rather than returning null.
        default:
            throw new FormaterException("no formater for target database '" + DbType.getName(dbType) + "'");
        }
    }
}
