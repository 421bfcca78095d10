package kd.bos.logging.logback.output;

import ch.qos.logback.classic.spi.CallerData;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * The first caller frame outside kd.bos.logging (Log's default methods, BizLog, HasLog).
 */
class KDCallerData {

	static StackTraceElement caller(ILoggingEvent event) {
		StackTraceElement[] cda = event.getCallerData();
		if (cda == null) {
			return null;
		}
		for (StackTraceElement e : cda) {
			if (!e.getClassName().startsWith("kd.bos.logging.")) {
				return e;
			}
		}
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
