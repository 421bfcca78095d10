/*
 * Serializable, iterable cube result rows with dimension, measure and row counts.
 */
package kd.bos.algox.cube;

import java.io.Serializable;

/**
 * Cube计算结果集
 * 
 *
 */
public interface CubeSet extends Serializable, Iterable<CubeRow> {

	int getDimCount();

	int getMeasureCount();

	int getRowCount();

}
