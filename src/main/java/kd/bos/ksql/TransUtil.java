/*
 * Translates KSQL text into the SQL dialect of a target database type. Input is trimmed; text
 * starting with the dialect marker has every leading marker removed and is returned as is, and any
 * other text is lexed and parsed into a statement collection, then rendered by a formatter chosen
 * from the target type. The parser's name-too-long setting comes from a per-thread override when
 * one is set, otherwise from the process-wide flag; each boolean overload sets the override,
 * delegates to its twin without the flag, and restores the previous thread value in finally. Parse
 * and format failures are logged with the source SQL and then rethrown.
 */
package kd.bos.ksql;

import java.util.Collection;
import java.util.Iterator;

import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.FormaterFactory;
import kd.bos.ksql.formater.SQLFormater;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.SqlParser;
import kd.bos.ksql.shell.trace.TraceInfo;
import kd.bos.ksql.util.UUTN;

import org.apache.log4j.Logger;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public class TransUtil {
    public static final String Dialect_Prefix = "/*dialect*/";
    private static Logger log = Logger.getLogger(TransUtil.class.getName());
    /**
     * This flag is shared by the whole process. The parser reads it when each translation starts,
     * and the boolean overloads override it for the calling thread during their own call.
     */
    private static boolean throwExWhenNameTooLong = false;
    /**
     * Per-thread override of the shared flag. An unset (null) entry means this thread uses the
     * shared value.
     */
    private static final ThreadLocal<Boolean> threadThrowExWhenNameTooLong = new ThreadLocal<Boolean>();

    /**
     * Returns the previous thread value, which may be null, so the caller can put it back in its
     * finally block.
     */
    private static Boolean overrideThrowExWhenNameTooLong(boolean value) {
        Boolean old = threadThrowExWhenNameTooLong.get();
        threadThrowExWhenNameTooLong.set(value);
        return old;
    }

    /**
     * A null previous value means there was no override, so the entry is removed rather than set,
     * and the thread falls back to the shared flag.
     */
    private static void restoreThrowExWhenNameTooLong(Boolean old) {
        if (old == null)
            threadThrowExWhenNameTooLong.remove();
        else
            threadThrowExWhenNameTooLong.set(old);
    }

    private TransUtil() {
    }

    /**
     * Formats a collection the caller has already parsed, using default options. kSql is not
     * parsed and no dialect marker is stripped; it serves only the emptiness check and error logs.
     * A null or empty kSql, or an empty collection, yields "".
     */
    public static final String Translate(String kSql, Collection stmtCol, int targetDbType)
            throws SqlTranslateException {
        return translate(kSql, stmtCol, targetDbType, new FormatOptions());
    }


    public static final String Translate(String kSql, Collection stmtCol, int targetDbType, boolean throwExWhenNameTooLong)
            throws SqlTranslateException {
        // The previous value is put back once translation returns or fails, so later callers
        // see the earlier setting again.
        Boolean old = overrideThrowExWhenNameTooLong(throwExWhenNameTooLong);
        try {
            return Translate(kSql, stmtCol, targetDbType);
        } finally {
            restoreThrowExWhenNameTooLong(old);
        }
    }


    /**
     * Blank input returns the empty trimmed string. Parsing runs before the trace handling so that
     * table spaces can be set on the parsed statement objects before they are formatted.
     */
    public static final String Translate(String kSql, int targetDbType, TraceInfo traceInfo)
            throws SqlTranslateException {
        kSql = kSql.trim();
        if (kSql == null || kSql.length() == 0)
            return kSql;

        if (kSql.startsWith(Dialect_Prefix)) {
            while (kSql.startsWith(Dialect_Prefix)) {
                kSql = kSql.substring(Dialect_Prefix.length());
            }
            return kSql;
        } else {
            Collection stmtCol = getStmtList(kSql);
            if (traceInfo != null) {
                String[] tsSpaces = traceInfo.tempTableSpaces;
                // Table spaces are assigned only when the trace carries a non-empty list. A create
                // statement that already names a table space is left alone; others get a table
                // space from traceInfo.randomTableSpace() only when UUTN.isTempTable accepts the
                // table name.
                if (tsSpaces != null && tsSpaces.length > 0) {
                    Iterator iterator = stmtCol.iterator();
                    while (iterator.hasNext()) {
                        Object stmt = iterator.next();
                        if (stmt instanceof SqlCreateTableStmt) {
                            SqlCreateTableStmt createStmt = (SqlCreateTableStmt) stmt;
                            if (createStmt.tableSpace != null && createStmt.tableSpace.length() > 0) {
                                continue;
                            }
                            if (UUTN.isTempTable(createStmt.name)) {
                                createStmt.tableSpace = traceInfo.randomTableSpace();
                            }
                        }
                    }
                }
            }
            // The trace's format options are used when a trace is given, defaults otherwise. The
            // private translate then returns "" if parsing produced no statements.
            FormatOptions options = traceInfo != null ? traceInfo.getFormatOptions() : new FormatOptions();
            return translate(kSql, stmtCol, targetDbType, options);
        }
    }

    public static final String Translate(String kSql, int targetDbType, TraceInfo traceInfo, boolean throwExWhenNameTooLong)
            throws SqlTranslateException {
        Boolean old = overrideThrowExWhenNameTooLong(throwExWhenNameTooLong);
        try {
            return Translate(kSql, targetDbType, traceInfo);
        } finally {
            restoreThrowExWhenNameTooLong(old);
        }
    }


    /**
     * Same marker handling and parsing as the TraceInfo overload, but the statements go straight
     * to format with no empty-collection check. A null options argument leaves the formatter's own
     * options unchanged.
     */
    public static String translate(String kSql, int targetDbType, FormatOptions options)
            throws SqlTranslateException {
        kSql = kSql.trim();
        if (kSql == null || kSql.length() == 0)
            return kSql;

        if (kSql.startsWith(Dialect_Prefix)) {
            while (kSql.startsWith(Dialect_Prefix)) {
                kSql = kSql.substring(Dialect_Prefix.length());
            }
            return kSql;
        } else {
            Collection stmtCol = getStmtList(kSql);
            return format(kSql, stmtCol, targetDbType, options);
        }
    }

    public static String translate(String kSql, int targetDbType, FormatOptions options, boolean throwExWhenNameTooLong)
            throws SqlTranslateException {
        Boolean old = overrideThrowExWhenNameTooLong(throwExWhenNameTooLong);
        try {
            return translate(kSql, targetDbType, options);
        } finally {
            restoreThrowExWhenNameTooLong(old);
        }
    }


    /**
     * Shortcut that applies default FormatOptions.
     */
    public static final String Translate(String ksql, int targetDbType)
            throws SqlTranslateException {
        return translate(ksql, targetDbType, new FormatOptions());
    }


    public static final String Translate(String ksql, int targetDbType, boolean throwExWhenNameTooLong)
            throws SqlTranslateException {
        Boolean old = overrideThrowExWhenNameTooLong(throwExWhenNameTooLong);
        try {
            return Translate(ksql, targetDbType);
        } finally {
            restoreThrowExWhenNameTooLong(old);
        }
    }

    /**
     * The buffer's current contents are translated once; later changes to the buffer do not affect
     * the result.
     */
    public static String Translate(StringBuffer sqlBuffer, int targetDbType)
            throws SqlTranslateException {
        return translate(sqlBuffer.toString(), targetDbType, new FormatOptions());
    }

    public static String Translate(StringBuffer sqlBuffer, int targetDbType, boolean throwExWhenNameTooLong)
            throws SqlTranslateException {
        Boolean old = overrideThrowExWhenNameTooLong(throwExWhenNameTooLong);
        try {
            return Translate(sqlBuffer, targetDbType);
        } finally {
            restoreThrowExWhenNameTooLong(old);
        }
    }

    /**
     * A new lexer and parser are built on every call, and the parser reads the effective
     * name-too-long setting when it is created, so overrides must be in place before this runs.
     * ParserException is wrapped in a new ParserException carrying the source text. Other runtime
     * exceptions and Errors are logged and rethrown unchanged.
     */
    private static Collection getStmtList(String ksql)
            throws ParserException {
        try {
            Lexer lexer = new Lexer(ksql);

            SqlParser parser = new SqlParser(lexer);
            parser.setThrowExWhenNameTooLong(isThrowExWhenNameTooLong());

            return parser.parseStmtList();
        } catch (ParserException ex) {
            logParseError(ex, ksql);
            throw new ParserException(ex, ksql);
        } catch (RuntimeException ex) {
            logParseError(ex, ksql);
            throw ex;
        } catch (Error e) {
            logParseError(e, ksql);
            throw e;
        }
    }

    /**
     * Gets a formatter from FormaterFactory for the target type on every call, applies the options
     * when they are non-null, formats the statements and returns the text of the formatter's
     * buffer. FormaterException is logged and rethrown as a ParserException that also records the
     * target type.
     */
    private static String format(String ksql, Collection stmtCol, int targetDbType, FormatOptions options)
            throws SqlTranslateException {
        String result = null;
        try {
            SQLFormater formater = FormaterFactory.getFormater(targetDbType);
            if (options != null) {
                formater.setOptions(options);
            }
            // Counted before formatting, so attempts that then fail are counted too.
            transCount++;
            formater.format(stmtCol);
            result = formater.getBuffer().toString();
            return result;
        } catch (FormaterException ex) {
            logFormatError(ex, ksql, targetDbType);
            throw new ParserException(ex, ksql, targetDbType);
        } catch (RuntimeException ex) {
            logFormatError(ex, ksql, targetDbType);
            throw ex;
        } catch (Error e) {
            logFormatError(e, ksql, targetDbType);
            throw e;
        }
    }

    /**
     * Prints the stack trace to standard error, and also logs at info level with the target
     * database name from DbType.getName and the full source SQL.
     */
    private static void logFormatError(Throwable ex, String kSql, int targetDbType) {
        ex.printStackTrace();
        log.info("format sql error. target database is '" +
                DbType.getName(targetDbType) + "' detail message is :\n" +
                ex.getMessage() + "\n" + "source sql is : \n" + kSql, ex);
    }

    /**
     * Logged at info level with the exception attached and the full source SQL.
     */
    private static void logParseError(Throwable ex, String kSql) {
        log.info("parse error. detail message is :\n" + ex.getMessage() + "\n" + "source sql is : \n" + kSql, ex);
    }


    /**
     * Guards the paths that take a collection: an empty ksql or an empty or null collection
     * returns "" and the formatter is never reached.
     */
    private static String translate(String ksql, Collection stmtCol, int targetDbType, FormatOptions options)
            throws SqlTranslateException {
        if (ksql == null || ksql.length() <= 0)
            return "";
        if (stmtCol == null || stmtCol.size() <= 0)
            return "";

        return format(ksql, stmtCol, targetDbType, options);
    }

    /**
     * The thread override takes precedence. With the shared flag true and this thread's override
     * false, the result is false; with no override, the shared flag is returned.
     */
    public static boolean isThrowExWhenNameTooLong() {
        Boolean local = threadThrowExWhenNameTooLong.get();
        return local != null ? local.booleanValue() : throwExWhenNameTooLong;
    }

    /**
     * Changes only the shared default. A thread inside a boolean overload keeps its own override
     * until that call restores it.
     */
    public static void setThrowExWhenNameTooLong(boolean value) {
        throwExWhenNameTooLong = value;
    }

    /**
     * Number of format attempts since class load, increased in format.
     */
    static long transCount = 0L;

    public static void main(String[] args) throws Exception {
        String ksql = "show COLUMNS FROM t_bd_currencY;";

        ksql = ("IF EXISTS (SELECT * FROM KSQL_USERCOLUMNS WHERE KSQL_COL_NAME ='FCloseType' AND KSQL_COL_TABNAME='T_MM_RequirementPlan') alter table T_MM_RequirementPlan alter FCloseType INT  DEFAULT 0 NOT NULL;");

        ksql = ("update T_MM_MFTOrderStock as stock set (FToStoreQty,FToStoreBaseQty) = (select round(to_decimal(to_decimal(stock.fplannedQty / (moorder.fqty - moorder.ftotalSplitQty),21,8) *  moorder.ftoStroreQty,21,8),t2.FQtyPrecision), round(to_decimal(to_decimal(stock.fplannedBaseQty / (moorder.fbaseqty - \t\tmoorder.ftotalSplitbaseQty),21,8) *  moorder.FToStoreBaseQty,21,8),t3.FQtyPrecision) FROM T_MM_ManufactureOrder moorder , t_bd_multimeasureunit t2,t_bd_multimeasureunit t3 where stock.fparentid=moorder.fid and stock.FMaterialID = t2.FMaterialID and stock.FUnitID = t2.fmeasureunitid and  \t\t\t\t        stock.fmaterialid=t3.FMaterialID and stock.FbaseUnitID = t3.fmeasureunitid) where exists(select 1 from VTO2LHP12HI2RJOBSB7WT7L14D_1472535318424 as tt WHERE stock.FID =tt.FSourceBillEntryId) and exists(select 1 from T_MM_ManufactureOrder as MOORDER where stock.fparentid = moorder.fid AND (moorder.fqty - moorder.ftotalSplitQty) > 0)  AND (stock.FIssueMode != 11040) "
        );

        ksql = "UPDATE T_MM_COMPLETIONRAT AS T0   SET (FBASEREPORTAMOUNT,FBASECHECKOUTAMOUNT,FBASEQUALIFIEDAMOUNT,FBASEYIELDAMOUNT,FBASEWORKSCRAPAMOUNT,FBASEMATERIALSCRAPAM,FBASESCRAPAMOUNT,FBASEREPAIRAMOUNT) =  (     SELECT        ROUND(DECIMAL(ISNULL(T0.FREPORTAMOUNT,0) * T1.FBASECONVSRATE,21,8),T2.FQTYPRECISION),      ROUND(DECIMAL(ISNULL(T0.FCHECKOUTAMOUNT,0) * T1.FBASECONVSRATE,21,8),T2.FQTYPRECISION),      ROUND(DECIMAL(ISNULL(T0.FQUALIFIEDAMOUNT,0) * T1.FBASECONVSRATE,21,8),T2.FQTYPRECISION),      ROUND(DECIMAL(ISNULL(T0.FYIELDAMOUNT,0) * T1.FBASECONVSRATE,21,8),T2.FQTYPRECISION),      ROUND(DECIMAL(ISNULL(T0.FWORKSCRAPAMOUNT,0) * T1.FBASECONVSRATE,21,8),T2.FQTYPRECISION),      ROUND(DECIMAL(ISNULL(T0.FMATERIALSCRAPAM,0) * T1.FBASECONVSRATE,21,8),T2.FQTYPRECISION),      ROUND(DECIMAL(ISNULL(T0.FSCRAPAMOUNT,0) * T1.FBASECONVSRATE,21,8),T2.FQTYPRECISION),      ROUND(DECIMAL(ISNULL(T0.FREPAIRAMOUNT,0) * T1.FBASECONVSRATE,21,8),T2.FQTYPRECISION)     FROM       T_BD_MULTIMEASUREUNIT T1 ,T_BD_MULTIMEASUREUNIT T2   WHERE       T1.FMATERIALID = 'DyMAAAAB+xBECefw' AND T1.FMEASUREUNITID = 'W1/BHAEMEADgAAd0wKg9CVuCXFc=' AND      T2.FMATERIALID = 'DyMAAAAB+xBECefw' AND T2.FMEASUREUNITID = 'W1/BHAEMEADgAAd0wKg9CVuCXFc=' AND      T0.FPARENTID = 'ryFVFbJTQPOiBA2O7u+2sd++UWQ=')  WHERE T0.FPARENTID = 'ryFVFbJTQPOiBA2O7u+2sd++UWQ=' ";


        ksql = "delete  from t_bd_currency  kk where   kk.fid ='';";

        ksql = "ALTER TABLE T_BD_Acct_Contorl ALTER COLUMN FDestCu VARCHAR(44)  Null;";

        ksql = ("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_META_APPREFJAR')    CREATE TABLE T_META_APPREFJAR (  FID BIGINT DEFAULT 0 NOT NULL,  FBIZAPPID VARCHAR(36) DEFAULT ' ' NOT NULL,  FJAR VARCHAR(200) DEFAULT ' ' NOT NULL  );");

        ksql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_BAS_IMPORTLOG')    CREATE TABLE T_BAS_IMPORTLOG (  FID BIGINT DEFAULT 0 NOT NULL,  FMASTERID BIGINT,  FCREATETIME DATETIME,  FMODIFYTIME DATETIME,  FMODIFIERID BIGINT,  FNUMBER VARCHAR(50),  FNAME VARCHAR(50),  FBIZOBJECT VARCHAR(36) DEFAULT ' ',  FSTATUS CHAR(1) DEFAULT ' ',  FCREATORID BIGINT DEFAULT 0 NOT NULL,  FDATA NCLOB  );";

        ksql = ("EXEC P_ALTERPK 'PK_BAS_IMPORTLOG', 'T_BAS_IMPORTLOG', 'FID', '1';");

        ksql = ("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_PERM_BIZROLEDISPERM_ROLEPERM') CREATE INDEX IDX_T_PERM_BIZROLEDISPERM_ROLEPERM ON T_PERM_BIZROLEDISPERM ( FID ,FPERMITEMID );");

        ksql = ("if not exists (select 1 from ksql_indexes where ksql_indname='zzz') create index zzz on t_zzz(fnumber);");

        ksql = ("EXEC P_ALTERPK 'PK_T_QING_PUB_DSB_REF_CONT_U'");

        ksql = "INSERT INTO t_cr_coderule(FID, FNUMBER, FRULETYPE, FBIZOBJECTID, FSPLITSIGN, FCTRLMODE, FAPPMODE, FEXAMPLE, FEXAMPLELENGTH, FENABLE," +
                " FSTATUS, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FDISABLERID, FDISABLEDATE, FMASTERID, FISUPDATERECOVER)" +
                " VALUES ('/URISMB+PU=H', ' ', ' ', 'portal_scheme', '-', '1', '2', ' ', ' ', '1', 'C', 995, {ts'2019-03-29 11:27:33'}, 0, NULL, 0," +
                " NULL, '/URISMB+PU=H', '0')";
        ksql = "select A.* from t_array A where A.fid in (select column_value from table(?) B)";
        ksql = "SELECT  c FROM T_ER_ReimburseBill A WHERE A.fcreatetime < ? AND A.billstatus IN (select column_value from TABLE(?)) AND (A.FApplierID = ? OR A.fcreatorid = ?)";
        ksql = "/*NO_SHARDING*/SELECT A.FId  FROM t_meta_bizapp A WHERE ((A.fbizcloudid IN (SELECT COLUMN_VALUE FROM TABLE(?)) AND A.fdeploystatus = ?) AND (A.ftype != ?)) ORDER BY A.fseq ASC";
        ksql = "/*ORM*/ SELECT TOP 10000 A.FId  FROM T_TK_TASK A WHERE ((A.FPoolType = ? AND A.FState != ?) AND A.FId=?)ORDER BY A.FhasAllocated, A.FLevel, A.fcreatetime asc";

        // Translates for DbType.DM with the name-too-long setting forced off for this thread
        // during the call.
        String sql = Translate(ksql, DbType.DM, false);

        System.out.println(sql);
    }
}
