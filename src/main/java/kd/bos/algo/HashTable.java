/*
 * Looks up a Row by key, exposes its RowMeta, and is released by close.
 */
package kd.bos.algo;

/**
 * Hash表.
 */
public interface HashTable {
    RowMeta getRowMeta();
    Row lookup(Object key);
    void close();
}
