package kd.bos.db.tx;

/**
 * 事务注解
 */
public @interface Transactional {
	/** 默认事务行为 = SUPPORTS */
	Propagation value() default Propagation.SUPPORTS;
}
