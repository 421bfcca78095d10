package kd.bos.ksql.exception;

import kd.bos.ksql.DbType;
import kd.bos.ksql.formater.FormaterException;

/**
 * A parse error, or a format error, together with the KSQL it came from.
 */
public class ParserException extends SqlTranslateException {
    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }

    public ParserException(ParserException cause, String ksql) {
        super(cause.getMessage() + "\nsource sql is : " + ksql, cause);
    }

    public ParserException(FormaterException cause, String ksql, int dbType) {
        super(cause.getMessage() + "\ntarget database is '" + DbType.getName(dbType) + "', source sql is : " + ksql,
                cause);
    }
}
