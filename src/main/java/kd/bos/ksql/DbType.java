/*
 * Integer codes for the SQL dialects that the translator targets. getName turns a code into a
 * readable label for messages and logs.
 */
package kd.bos.ksql;

/**
 * Target database codes of the translator.
 */
public class DbType {
    public static final int KSQL = 0;
    public static final int DB2 = 1;
    public static final int Oracle = 2;
    public static final int MS_SQL_Server = 3;
    public static final int Sybase = 4;
    public static final int PostgreSQL = 5;
    public static final int MySQL = 6;
    public static final int DM = 11;

    private DbType() {
    }

    public static String getName(int dbType) {
        switch (dbType) {
        case KSQL:
            return "KSQL";
        case DB2:
            return "DB2";
        case Oracle:
            return "Oracle";
        case MS_SQL_Server:
            return "MS SQL Server";
        case Sybase:
            return "Sybase";
        case PostgreSQL:
            return "PostgreSQL";
        case MySQL:
            return "MySQL";
        case DM:
            return "DM";
        default:
            // Codes without a constant fall back to a label holding the raw number, because DM
            // jumps to 11 and leaves 7 to 10 unnamed. For example, 9 gives unknown(9).
            return "unknown(" + dbType + ")";
        }
    }
}
