/*
 * Exposes a span's baggage as key-value entries.
 */
package kd.bos.trace.core;

import java.util.Map;

public interface SpanContext {
	Iterable<Map.Entry<String, String>> baggageItems();
}
