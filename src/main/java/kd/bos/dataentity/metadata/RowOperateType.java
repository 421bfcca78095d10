/*
 * Says whether a saved row is inserted, updated or left as is.
 */
package kd.bos.dataentity.metadata;

/**
 * 行的保存操作
 */
public enum RowOperateType {
	Insert,
	Update,
	None
}
