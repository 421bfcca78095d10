/*
 * Null placement for Ordering.compare, where UNDEFINED behaves like FIRST.
 */
package kd.bos.algo.util;

public enum NullOrdering {
    FIRST, LAST, UNDEFINED
}
