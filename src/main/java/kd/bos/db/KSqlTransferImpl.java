/*
 * Translates KSQL text into one target dialect by mapping the xdb database type to the integer
 * code in kd.bos.db.DBType and delegating to TransUtil. One shared instance is exposed through the
 * instance field.
 */
package kd.bos.db;

import kd.bos.ksql.TransUtil;
import kd.bos.xdb.ext.KSQLTransfer;

/**
 * KSQLTransfer实现类
 */
public final class KSqlTransferImpl implements KSQLTransfer {
    public static final KSqlTransferImpl instance = new KSqlTransferImpl();

    private KSqlTransferImpl() {
    }

    @Override
    public String trans(String kSql, kd.bos.xdb.datasource.DBType dbType) {
        int dbTypeValue;
        // Example: postgresql becomes PostgreSQL's code 5; a type with no case here throws before
        // translation is attempted.
        switch (dbType) {
            case mysql:
                dbTypeValue = kd.bos.db.DBType.MySQL.getValue();
                break;
            case oracle:
                dbTypeValue = kd.bos.db.DBType.Oracle.getValue();
                break;
            case dm:
                dbTypeValue = kd.bos.db.DBType.DM.getValue();
                break;
            case postgresql:
                dbTypeValue = kd.bos.db.DBType.PostgreSQL.getValue();
                break;
            default:
                throw new UnsupportedOperationException("不支持的数据库类型: " + dbType);
        }
        try {
            return TransUtil.translate(kSql, dbTypeValue, null);
        } catch (Exception e) {
            // Wraps any translation failure with the target type and the input KSQL so the failing
            // statement is visible.
            throw new RuntimeException("KSQL翻译错误(targetDBType=" + dbType + "): " + kSql, e);
        }
    }
}
