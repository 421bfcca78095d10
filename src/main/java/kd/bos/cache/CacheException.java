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
	 * @param paramString    the detail message
	 * @param paramThrowable the nested exception
	 * @param paramBoolean1  whether suppression is enabled
	 * @param paramBoolean2  whether the stack trace is writable
	 */
	public CacheException(String paramString, Throwable paramThrowable,
			boolean paramBoolean1, boolean paramBoolean2) {
		// The two flags are Throwable's enableSuppression and writableStackTrace. Passing false
		// for the second skips capturing the stack.
		super(paramString, paramThrowable, paramBoolean1, paramBoolean2);
	}

	/**
	 * Constructs a CacheException with the specified detail message and
	 * nested exception.
	 *
	 * @param paramString    the detail message
	 * @param paramThrowable the nested exception
	 */
	public CacheException(String paramString, Throwable paramThrowable) {
		super(paramString, paramThrowable);
	}

	/**
	 * Constructs a CacheException with the specified detail message.
	 *
	 * @param paramString the detail message
	 */
	public CacheException(String paramString) {
		super(paramString);
	}

	/**
	 * Constructs a CacheException with the specified nested exception.
	 *
	 * @param paramThrowable the nested exception
	 */
	public CacheException(Throwable paramThrowable) {
		super(paramThrowable);
	}

}
