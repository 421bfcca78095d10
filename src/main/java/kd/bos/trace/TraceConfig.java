/*
 * Decides whether tracing, span types, spans, tags and events are switched on, reading string
 * flags from system properties first and then from EnableConfig. The debug flag turns everything
 * on. Events and tags also have global switches and default to off, while types and spans default
 * to on.
 */
package kd.bos.trace;

import kd.bos.trace.tracer.EnableConfig;
import kd.bos.util.SystemProperties;

public class TraceConfig {
	private static final String KEY_TRACE_DEBUG = "trace.debug";
	private static final String KEY_TRACE_ENABLE = "trace.enable";
	private static final String KEY_TRACE = "trace";
	private static final String KEY_EVENTS_ENABLE = "trace.events.enable";
	private static final String KEY_TAGS_ENABLE = "trace.tags.enable";

	public static boolean isEventEnable(String type, String event) {
		if (isTrue(KEY_TRACE_DEBUG)) {
			return true;
		}
		if (isTrue(KEY_EVENTS_ENABLE)) {
			return true;
		}
		return isEnable(false, type, "events", event);
	}
	/**
	 * A system property wins; EnableConfig is asked only when the key is absent there.
	 */
	private final static String getProperty(String key){
		String v = SystemProperties.get(key);
		if(v == null){
			return EnableConfig.getProperty(key);
		}
		return v;
	}
	private static boolean isTrue(String key) {
		// Only the exact lowercase string true counts, whereas isEnable parses with
		// Boolean.parseBoolean, which ignores case.
		return "true".equals(getProperty(key));
	}

	public static boolean isTagEnable(String type, String tag) {
		if (isTrue(KEY_TRACE_DEBUG)) {
			return true;
		}
		if (isTrue(KEY_TAGS_ENABLE)) {
			return true;
		}
		return isEnable(false, type, "tags", tag);
	}

	public static boolean isSpanEnable(String type, String spanName) {
		if ("true".equals(getProperty(KEY_TRACE_DEBUG))) {
			return true;
		}
		return isEnable(true, type, spanName);
	}
	public static boolean isTypeEnable(String type) {
		if (isTrue(KEY_TRACE_DEBUG)) {
			return true;
		}
		return isEnable(true, type);
	}

	public static boolean isTraceEnable() {
		return isTrue(KEY_TRACE_DEBUG) || isTrue(KEY_TRACE_ENABLE);
	}




	/**
	 * Builds trace.<keys joined by dots>.enable, e.g. type sql and event query give
	 * trace.sql.events.query.enable, and with no keys it gives trace.enable; an unset key yields
	 * defaultValue.
	 */
	private static boolean isEnable(boolean defaultValue, String... configKeys) {
		String key = KEY_TRACE+".";
		key += String.join(".", configKeys);
		if(configKeys != null && configKeys.length > 0) {
			key += ".";
		}
		key += "enable";
		final String v = getProperty(key);
		if(v == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(v);
	}

}
