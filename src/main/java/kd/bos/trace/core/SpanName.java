/*
 * Annotation placed on a type to carry a span name in its value, kept at runtime so reflection can
 * read it.
 */
package kd.bos.trace.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * interface method 的实现类可以加上这个.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SpanName {
    String value();
}
