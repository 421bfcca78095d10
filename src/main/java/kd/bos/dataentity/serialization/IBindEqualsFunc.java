/*
 * Lets serialization choose, per property type, how two values are judged equal.
 */
package kd.bos.dataentity.serialization;

/**
 * 比较两个属性值是否相等
 */
interface IBindEqualsFunc {
	boolean equals(Object value1, Object value2);
}
