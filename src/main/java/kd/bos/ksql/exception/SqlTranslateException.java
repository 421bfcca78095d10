package kd.bos.ksql.exception;

/**
 * A KSQL statement could not be parsed or translated.
 */
public class SqlTranslateException extends Exception {
    private static final long serialVersionUID = 1L;

    public SqlTranslateException(String message) {
        super(message);
    }

    public SqlTranslateException(String message, Throwable cause) {
        super(message, cause);
    }
}
