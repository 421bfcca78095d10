/*
 * Gives an object a readable and settable reference to its parent.
 */
package kd.bos.dataentity.entity;

/**
 * 带父对象的对象
 */
public interface IObjectWithParent {
	Object getParent();

	void setParent(Object parent);
}
