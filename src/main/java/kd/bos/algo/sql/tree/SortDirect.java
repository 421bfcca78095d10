/*
 * Sort direction; SortOrder prints the constant name, so DESC or ASC.
 */
package kd.bos.algo.sql.tree;

public enum SortDirect {
	DESC, ASC
}
