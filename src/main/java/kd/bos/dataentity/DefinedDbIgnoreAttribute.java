/*
 * Lets a property report whether it is marked as not stored in the database.
 */
package kd.bos.dataentity;

/**
 * 标识属性是否定义为非数据库字段
 */
public interface DefinedDbIgnoreAttribute {
	boolean isDefinedDbIgnoreAttribute();
}
