/*
 * Abstract callback that subclasses implement to handle each walker event.
 */
package kd.bos.dataentity.entity;

/**
 * 实体遍历回调：每组同类型实体回调一次
 */
public abstract class DataEntityWalkerListner {
	public abstract void callback(DataEntityWalkerEventArgs e);
}
