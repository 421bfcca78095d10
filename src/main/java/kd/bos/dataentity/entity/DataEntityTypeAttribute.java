package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 用于标识属类名为数据实体对象类型
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataEntityTypeAttribute {
	/**
	 * 实体的名称
	 */
	public String name() default "";

	/**
	 * 数据库表名
	 */
	public String tableName() default "";
	/**
	 * 用于设置实体类型对应的数据库名称
	 */
	public String dbRouteKey() default "basedata";

	/**
	 * 指示实体是否可以映射到数据库表，缺省值:false
	 */
	public boolean isDbIgnore() default false;
}
