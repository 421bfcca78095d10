package kd.bos.db.tx;

/**
 * Key and value, both settable.
 */
class Pair<K, V> extends kd.bos.xdb.util.Pair<K, V> {

    Pair() {
    }

    Pair(K key, V value) {
        super(key, value);
    }
}
