/*
 * Declares an empty public interface with no methods.
 */
package kd.bos.algo.sql;

public interface Interpret {
	
}
