/*
 * Contract that picks a span name for a target object, given a fallback name.
 */
package kd.bos.trace.core;

public interface SpanNamer {
    String name(Object target, String defaultName);
}
