/*
 * Marks a method with metadata for a simple-typed property that stays readable through reflection
 * at runtime. Every element has a default, so a bare @SimplePropertyAttribute is valid and yields
 * empty strings, zero numbers, false flags and AutoSync.Never.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解: 简单类型属性的特征
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute
{
    /**
     * 属性名
     */
	String name() default "";
	
	/**
     * 属性的显示名称
     */
	String displayName() default "";
	
	/**
	 * 别名
	 */
	String alias() default "";

    /**
     * 是否主键
     */
    boolean isPrimaryKey() default false;

    /**
     * 是否加密
     */
    boolean isEncrypt() default false;

    /**
     * 字符串长度
     */
    int size() default 0;

    /**
     * 小数位数
     */
    byte scale() default 0;

    /**
     * 加注解的时候，可以不用写，默认是0
     */
    int dbType() default 0;

    String tableGroup() default "";

    /**
     * 自动同步
     */
    AutoSync autoSync() default AutoSync.Never;
    
    boolean isDbIgnore() default false;
}
