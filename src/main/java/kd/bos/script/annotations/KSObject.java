package kd.bos.script.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JS类的元数据注解。
 */
@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface KSObject
{
	/**
	 * 自定义的JS类名，会替代真实类名在JS中展现和使用。
	 */
	String name() default "";
	
	/**
	 * 该类所在的命名空间。
	 */
	String namespace() default "";
	
	/**
	 * 该类的描述。
	 */
	String description() default "";
	
	/**
	 * 是否发布该类，默认: true.
	 * */
	boolean publishing() default true;
}
