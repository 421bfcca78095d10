/*
 * Mutable key and value holder; either may be null, and toString prints "(key, value)".
 */
package kd.bos.xdb.util;

public class Pair<K, V> {

    private K key;
    private V value;

    /**
     * Leaves both key and value null until the setters run.
     */
    public Pair() {
    }

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
