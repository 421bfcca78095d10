package kd.bos.ksql.exception;

/**
 * A construct the target dialect cannot express.
 */
public class NotSupportedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message) {
        super(message);
    }
}
