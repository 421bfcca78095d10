/*
 * Kept at runtime on processor classes so that the action class each one handles can be read by
 * reflection.
 */
package kd.bos.monitor.mq.rabbit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The RabbitmqAction class a processor serves.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Action {

	Class<?> value();
}
