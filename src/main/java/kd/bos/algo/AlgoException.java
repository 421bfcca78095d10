/*
 * Unchecked exception for engine errors. The overloads with trailing Object arguments build the
 * message with String.format, and the static create methods do the same as factories.
 */
package kd.bos.algo;

public class AlgoException extends RuntimeException {

    private static final long serialVersionUID = -5743585361302205689L;

    public AlgoException() {
        super();
    }

    /**
     * A call with a message and a Throwable binds here rather than to the varargs constructor,
     * because Java prefers non-varargs overloads.
     */
    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(Throwable cause) {
        super(cause);
    }

    public AlgoException(String message, Object... args) {
        super(String.format(message, args));
    }

    public AlgoException(String message, Throwable cause, Object... args) {
        super(String.format(message, args), cause);
    }

    public static AlgoException create(String message, Object... args) {
        return new AlgoException(String.format(message, args));
    }

    public static AlgoException create(String message, Throwable cause, Object... args) {
        return new AlgoException(String.format(message, args), cause);
    }


}
