/*
 * Marks and tests points of a multi-dimensional grid in a long bit set by flattening each
 * coordinate array into one offset.
 */
package kd.bos.algo.util.bitset;

public class BBFilter {

    private int[] cards;

    LongBitSet bitSet;

    public BBFilter(int[] cards) {
        this.cards = cards;
        bitSet = BitSetFactory.createLong();
    }

    /**
     * Mixed-radix offset in which cards[0] is never read: with cards[1]=3, cards[2]=4 and coords
     * {1,2,3}, l goes 1, then 5, then 23.
     */
    private long getOffset(int[] coords) {
        long l = coords[0];
        for (int i = 1; i < coords.length; i++) {
            l = l * cards[i] + coords[i];
        }

        return l;
    }

    public void set(int[] coords) {
        long offset = getOffset(coords);
        bitSet.set(offset);
    }

    public boolean get(int[] coords) {
        long offset = getOffset(coords);
        return bitSet.get(offset);
    }
}
