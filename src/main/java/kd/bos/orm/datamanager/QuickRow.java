/*
 * Values is a public array that is set and read directly, with no checks.
 */
package kd.bos.orm.datamanager;

/**
 * 读取结果的一行：按表结构列顺序排列的值。
 */
public final class QuickRow {
	public Object[] Values;
}
