/*
 * Supplies the column references that a '*' selection expands to.
 */
package kd.bos.algo.sql.tree.star;

import kd.bos.algo.sql.tree.bind.ColumnRef;

/**
 * AllColumn. <br>
 */
public interface AllColumn {
	ColumnRef[] getAll();
}
