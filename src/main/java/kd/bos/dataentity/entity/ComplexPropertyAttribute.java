/*
 * Marks a method at runtime with a complex property's name and the name of its ref-id property,
 * both empty by default.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)	
@Retention(RetentionPolicy.RUNTIME)
public @interface ComplexPropertyAttribute {

	String name() default "";

	String refIdPropertyName() default "";
}
