/*
 * Adapts the Log interface to an slf4j logger looked up by name. Each public logging method first
 * checks the slf4j level, then routes through the one private log method. That method hands the
 * level and this class's name to a location-aware logger, or picks the matching level call on a
 * plain logger. The is*Enabled methods only forward to slf4j.
 */
package kd.bos.logging.slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.LocationAwareLogger;

import kd.bos.logging.Log;

/**
 * Log over an slf4j logger. Events carry this class as the logger's boundary, so caller data
 * starts at the code that called Log.
 */
public class Slf4JLoggerImpl implements Log {

	private static final String FQCN = Slf4JLoggerImpl.class.getName();

	private final Logger logger;

	public Slf4JLoggerImpl(String name) {
		this.logger = LoggerFactory.getLogger(name);
	}

	/**
	 * The location-aware call gets no marker and no argument array, so msg is used as given. On a
	 * plain logger, any level other than DEBUG_INT, INFO_INT or WARN_INT falls through to the
	 * error branch.
	 */
	private void log(int level, String msg, Throwable t) {
		if (logger instanceof LocationAwareLogger) {
			((LocationAwareLogger) logger).log(null, FQCN, level, msg, null, t);
		} else if (level == LocationAwareLogger.DEBUG_INT) {
			logger.debug(msg, t);
		} else if (level == LocationAwareLogger.INFO_INT) {
			logger.info(msg, t);
		} else if (level == LocationAwareLogger.WARN_INT) {
			logger.warn(msg, t);
		} else {
			logger.error(msg, t);
		}
	}

	@Override
	public void debug(String msg) {
		if (logger.isDebugEnabled()) {
			log(LocationAwareLogger.DEBUG_INT, msg, null);
		}
	}

	@Override
	public void info(String msg) {
		if (logger.isInfoEnabled()) {
			log(LocationAwareLogger.INFO_INT, msg, null);
		}
	}

	@Override
	public void warn(String msg) {
		if (logger.isWarnEnabled()) {
			log(LocationAwareLogger.WARN_INT, msg, null);
		}
	}

	@Override
	public void warn(Throwable t) {
		if (logger.isWarnEnabled()) {
			// With only a Throwable, its getMessage becomes the message text, which may be null
			// while the stack trace still goes out through t.
			log(LocationAwareLogger.WARN_INT, t.getMessage(), t);
		}
	}

	@Override
	public void warn(String msg, Throwable t) {
		if (logger.isWarnEnabled()) {
			log(LocationAwareLogger.WARN_INT, msg, t);
		}
	}

	@Override
	public void error(String msg) {
		if (logger.isErrorEnabled()) {
			log(LocationAwareLogger.ERROR_INT, msg, null);
		}
	}

	@Override
	public void error(Throwable t) {
		if (logger.isErrorEnabled()) {
			log(LocationAwareLogger.ERROR_INT, t.getMessage(), t);
		}
	}

	@Override
	public void error(String msg, Throwable t) {
		if (logger.isErrorEnabled()) {
			log(LocationAwareLogger.ERROR_INT, msg, t);
		}
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}

}
