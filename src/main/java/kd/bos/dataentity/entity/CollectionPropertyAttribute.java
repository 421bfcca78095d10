/*
 * Marks a method at runtime with a collection property's name (empty by default) and the required
 * type of its items.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)	
@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionPropertyAttribute {

	String name() default "";

	Class<?> collectionItemPropertyType();
}
