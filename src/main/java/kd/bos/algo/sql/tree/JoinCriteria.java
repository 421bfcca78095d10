package kd.bos.algo.sql.tree;

/**
 * Condition of a join, as written after ON.
 */
public abstract class JoinCriteria {
}
