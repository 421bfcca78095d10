/*
 * IntBitSet backed by a RoaringBitmap; each method maps straight to the bitmap's add, contains,
 * remove, cardinality and size-in-bytes calls.
 */
package kd.bos.algo.util.bitset;

import org.roaringbitmap.RoaringBitmap;

public class RoaringIntBitSet implements IntBitSet {
    private static final long serialVersionUID = -3752561352285735073L;
    private RoaringBitmap rb = new RoaringBitmap();

    @Override
    public void set(int index) {
        // Adding an index already present leaves the set unchanged.
        rb.add(index);
    }

    @Override
    public boolean get(int index) {
        return rb.contains(index);
    }

    @Override
    public void remove(int index) {
        rb.remove(index);
    }

    @Override
    public int cardinality() {
        return rb.getCardinality();
    }

    @Override
    public int memorySize() {
        return rb.getSizeInBytes();
    }
}
