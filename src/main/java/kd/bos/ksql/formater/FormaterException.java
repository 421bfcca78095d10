package kd.bos.ksql.formater;

/**
 * A statement tree could not be written in the target dialect.
 */
public class FormaterException extends Exception {
    private static final long serialVersionUID = 1L;

    public FormaterException(String message) {
        super(message);
    }

    public FormaterException(String message, FormaterException cause) {
        super(message, cause);
    }
}
