/*
 * Exception declared by JobSession.commit, with the same constructors as AlgoException. It extends
 * AlgoException directly, not AlgoXException, so a catch of AlgoXException does not catch it.
 */
package kd.bos.algox;

import kd.bos.algo.AlgoException;

public class CommitTimeoutException extends AlgoException {

    private static final long serialVersionUID = 1530067685574681096L;

    public CommitTimeoutException() {
        super();
    }

    public CommitTimeoutException(String message, Object... args) {
        super(message, args);
    }

    public CommitTimeoutException(String message, Throwable cause, Object... args) {
        super(message, cause, args);
    }

    public CommitTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommitTimeoutException(String message) {
        super(message);
    }

    public CommitTimeoutException(Throwable cause) {
        super(cause);
    }

}
