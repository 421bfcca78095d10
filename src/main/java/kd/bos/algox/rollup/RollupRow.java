/*
 * A result row that can flag aggregate rows with group indexes and titles.
 */
package kd.bos.algox.rollup;

import kd.bos.algo.Row;

public interface RollupRow extends Row {

	boolean isAggregateRow();
	
	int[] getAggregateGroupIndexes();
	
	String getAggregateTitle(int loc);
}
