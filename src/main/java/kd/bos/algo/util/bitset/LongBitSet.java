/*
 * Long-indexed counterpart of IntBitSet, with count and memory size returned as long.
 */
package kd.bos.algo.util.bitset;

import java.io.Serializable;

public interface LongBitSet extends Serializable {
    public void set(long index);

    public boolean get(long index);

    public void remove(long index);

    public long cardinality();

    public long memorySize();
}
