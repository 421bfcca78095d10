/*
 * Declares an empty public class with no members.
 */
package kd.bos.algo.sql;

public class Session {
	
}
