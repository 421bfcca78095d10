/*
 * Names the subsystem whose resources a lookup should use.
 */
package kd.bos.dataentity.resource;

/**
 * 子系统类型，用于资源取值时标识资源所属的子系统
 */
public enum SubSystemType {
	BOS,
	SL
}
