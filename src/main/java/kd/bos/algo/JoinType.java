package kd.bos.algo;

/**
 * Kind of join between two data sets.
 */
public enum JoinType {
	INNER, LEFT, RIGHT, FULL, CROSS
}
