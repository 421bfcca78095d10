/*
 * Runtime-retained annotation for types that records a wrapped Java class, readable by reflection.
 */
package kd.bos.script.jsengine.def;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KDyWrapperInfo {
	Class<?> wrappedCls();
}
