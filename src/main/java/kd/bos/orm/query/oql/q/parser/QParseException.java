/*
 * Unchecked exception raised when OQL text cannot be parsed, keeping the underlying cause.
 */
package kd.bos.orm.query.oql.q.parser;

public class QParseException extends RuntimeException {

    private static final long serialVersionUID = -3091564779378185315L;

    public QParseException(String message, Throwable cause) {
        super(message, cause);
    }

}
