package kd.bos.kcf;

/**
 * Error raised inside KCF request handling; KResponse writes it as a failed result.
 */
public class KCFException extends RuntimeException {

	private static final long serialVersionUID = 4218469011785320617L;

	public KCFException(String message, Throwable cause) {
		super(message, cause);
	}

	public static KCFException InternalEx(String message, Throwable cause) {
		return new KCFException(message, cause);
	}

	public static KCFException InternalFmtEx(String format, Object... args) {
		return new KCFException(String.format(format, args), null);
	}
}
