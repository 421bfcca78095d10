/*
 * LongBitSet backed by a Roaring64NavigableMap, which splits each long into a high part keying a
 * navigable map and a low part kept in a 32-bit bitmap; every method delegates to that map.
 */
package kd.bos.algo.util.bitset;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class RoaringLongBitSet implements LongBitSet {
    private static final long serialVersionUID = -4538270033899009766L;
    private Roaring64NavigableMap roar = new Roaring64NavigableMap();

    @Override
    public void set(long index) {
        roar.add(index);
    }

    @Override
    public boolean get(long index) {
        return roar.contains(index);
    }

    @Override
    public void remove(long index) {
        roar.removeLong(index);
    }

    @Override
    public long cardinality() {
        return roar.getLongCardinality();
    }

    @Override
    public long memorySize() {
        return roar.getLongSizeInBytes();
    }
}
