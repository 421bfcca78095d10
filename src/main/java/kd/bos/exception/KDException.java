package kd.bos.exception;

/**
 * The platform's unchecked exception. The message is the error code's pattern formatted with the
 * arguments in the current language (KDExceptionKit.formatErrorMessage).
 */
public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private ErrorCode errorCode;

	public KDException(String message) {
		super(message);
	}

	/**
	 * An exception passed as the last argument also becomes the cause.
	 */
	public KDException(ErrorCode errorCode, Object... args) {
		super(KDExceptionKit.formatErrorMessage(errorCode, args));
		this.errorCode = errorCode;
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			initCause((Throwable) args[args.length - 1]);
		}
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(KDExceptionKit.formatErrorMessage(errorCode, args), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
