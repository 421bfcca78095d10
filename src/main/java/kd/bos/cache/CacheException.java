package kd.bos.cache;

/**
 * Unchecked, so cache failures pass up through callers without throws clauses.
 */
public class CacheException extends RuntimeException {

	/**
	 * A fixed serial version keeps serialized instances readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 270212196163942445L;

	/**
	 * Creates a new CacheException.
	 */
	public CacheException() {
		super();
	}

	/**
	 * Constructs a CacheException with the specified detail message,
	 * nested exception, suppression and stack trace settings.
	 *
	 * @param message    the detail message
	 * @param cause the nested exception
	 * @param enableSuppression  whether suppression is enabled
	 * @param writableStackTrace  whether the stack trace is writable
	 */
	public CacheException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		// The two flags are Throwable's enableSuppression and writableStackTrace. Passing false
		// for the second skips capturing the stack.
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * Constructs a CacheException with the specified detail message and
	 * nested exception.
	 *
	 * @param message    the detail message
	 * @param cause the nested exception
	 */
	public CacheException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a CacheException with the specified detail message.
	 *
	 * @param message the detail message
	 */
	public CacheException(String message) {
		super(message);
	}

	/**
	 * Constructs a CacheException with the specified nested exception.
	 *
	 * @param cause the nested exception
	 */
	public CacheException(Throwable cause) {
		super(cause);
	}

}
