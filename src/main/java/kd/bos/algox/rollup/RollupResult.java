/*
 * Read side of a rollup: iterable rows plus the query and column counts.
 */
package kd.bos.algox.rollup;

public interface RollupResult extends Iterable<RollupRow> {
	
	RollupQuery getQuery();
	
	int getColumnCount();
	
	int getGroupColumnCount();
}
