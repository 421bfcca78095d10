/*
 * One measure: aggregation function, source field and output alias.
 */
package kd.bos.algox.cube;

public interface MeasureMeta {
	/**
	 * 聚合方式
	 */
	String getFunc();

	/**
	 * 度量字段名
	 */
	String getField();

	String getAlias();
}
