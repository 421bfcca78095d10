/*
 * Describes a run of consecutive ints from begin, len long, reusable through set; begin 5 and len
 * 3 iterate as 5, 6, 7.
 */
package kd.bos.algo.util;

import java.util.Iterator;

public class IntRange {
    private int begin;
    private int len;

    public IntRange(){}

    public IntRange(int begin, int length) {
        this.begin = begin;
        len = length;
    }

    public void set(int begin, int length) {
        this.begin = begin;
        len = length;
    }

    /**
     * The iterator reads begin and len live, so a set during iteration shifts what remains, and a
     * len of zero or less yields nothing.
     */
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < len;
            }

            @Override
            public Integer next() {
                return begin + index++;
            }
        };
    }
}
