/*
 * One cube result row: its members and its values.
 */
package kd.bos.algox.cube;

/**
 * Cube计算结果集行
 * 
 *
 */
public interface CubeRow {
	Member[] getMembers();

	Object[] getValues();
}
