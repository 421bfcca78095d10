/*
 * Serializable log record holding a message, a severity level and its creation time in epoch
 * milliseconds; one static factory per level builds it.
 */
package kd.bos.script.jsengine.objects;

import java.io.Serializable;

public class LogMessage implements Serializable {

	/**
	 * Fixed, so the serialized form does not depend on a computed UID.
	 */
	private static final long serialVersionUID = 5298680627084196596L;

	private long time;
	private String message;
	private Level level;

	public static enum Level {
		/**
		 * Listed from most to least severe, so the ordinal grows with verbosity: error is 0 and
		 * debug is 3.
		 */
		error, warn, info, debug
	}

	public static LogMessage info(String message) {
		return new LogMessage(message, Level.info);
	}

	public static LogMessage warn(String message) {
		return new LogMessage(message, Level.warn);
	}

	public static LogMessage debug(String message) {
		return new LogMessage(message, Level.debug);
	}

	public static LogMessage error(String message) {
		return new LogMessage(message, Level.error);
	}

	public LogMessage(String message, Level level) {
		this.message = message;
		this.level = level;
		// Stamped at construction, not when the message is later read or printed.
		this.time = System.currentTimeMillis();
	}

	public long getTime() {
		return time;
	}

	public String getMessage() {
		return message;
	}

	public Level getLevel() {
		return level;
	}

	@Override
	public String toString() {
		// For a warn message "disk low" with time 123 this gives "[warn]123: disk low".
		return "[" + level + "]" + time + ": " + message;
	}

}
