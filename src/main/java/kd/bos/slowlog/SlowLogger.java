/*
 * Passes slow-log messages to one process-wide logger set through setInstance; while none is set,
 * log silently drops them.
 */
package kd.bos.slowlog;

public abstract class SlowLogger {

	private static SlowLogger instance = null;

	public static void setInstance(SlowLogger logger) {
		instance = logger;
	}

	protected abstract void log0(String message);

	public static void log(String message) {
		if (instance != null) {
			instance.log0(message);
		}
	}
}
