/*
 * Finds the logging call site by skipping facade stack frames, then gives its line number or
 * method name, or CallerData.NA when none is found.
 */
package kd.bos.logging.logback.output;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ch.qos.logback.classic.spi.CallerData;
import ch.qos.logback.classic.spi.ILoggingEvent;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.slf4j.Slf4JLoggerImpl;

/**
 * The first caller frame outside the logging facade (Log's default methods, BizLog).
 */
class KDCallerData {

	/**
	 * Matched by exact class name, so inner classes of these are not skipped.
	 */
	private static final Set<String> facade = new HashSet<>(Arrays.asList(Log.class.getName(),
			BizLog.class.getName(), Slf4JLoggerImpl.class.getName()));

	static StackTraceElement caller(ILoggingEvent event) {
		StackTraceElement[] cda = event.getCallerData();
		if (cda == null) {
			return null;
		}
		// Frames are scanned from the top, and the first one outside the facade wins.
		for (StackTraceElement e : cda) {
			if (!facade.contains(e.getClassName())) {
				return e;
			}
		}
		// Every frame belonged to the facade.
		return null;
	}

	static String lineOf(ILoggingEvent event) {
		StackTraceElement e = caller(event);
		return e == null ? CallerData.NA : Integer.toString(e.getLineNumber());
	}

	static String methodOf(ILoggingEvent event) {
		StackTraceElement e = caller(event);
		return e == null ? CallerData.NA : e.getMethodName();
	}

}
