/*
 * Serializable set of int indexes with add, test, remove, count and memory-size queries.
 */
package kd.bos.algo.util.bitset;

import java.io.Serializable;

public interface IntBitSet extends Serializable {
    public void set(int index);

    public boolean get(int index);

    public void remove(int index);

    public int cardinality();

    public int memorySize();
}
