/*
 * Exception type for this package, built the same ways as AlgoException; the Object... args forms
 * pass values with the message, as Ordering does with %s placeholders.
 */
package kd.bos.algox;

import kd.bos.algo.AlgoException;

public class AlgoXException extends AlgoException {

    private static final long serialVersionUID = 1530067685574681096L;

    public AlgoXException() {
        super();
    }

    public AlgoXException(String message, Object... args) {
        super(message, args);
    }

    public AlgoXException(String message, Throwable cause, Object... args) {
        super(message, cause, args);
    }

    public AlgoXException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlgoXException(String message) {
        super(message);
    }

    public AlgoXException(Throwable cause) {
        super(cause);
    }

}
