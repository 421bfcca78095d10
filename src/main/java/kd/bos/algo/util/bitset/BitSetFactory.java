/*
 * Creates bit sets, each backed by a Roaring wrapper; callers see only the interfaces.
 */
package kd.bos.algo.util.bitset;

public abstract class BitSetFactory {

    public static LongBitSet createLong() {
        return new RoaringLongBitSet();
    }

    public static IntBitSet createInt() {
        return new RoaringIntBitSet();
    }
}
