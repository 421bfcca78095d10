/*
 * Mutable holder for one value that also serves as a Supplier; it may be empty, as isNull reports.
 */
package kd.bos.algo.util;

import java.util.function.Supplier;

public class ObjectRef<T> implements Supplier<T> {
    private T value;

    public ObjectRef() {
    }

    public ObjectRef(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

    /**
     * Hands back the value and empties the holder, so a later get returns null.
     */
    public T remove() {
        T r = value;
        value = null;
        return r;
    }

    public void set(T value) {
        this.value = value;
    }

    public boolean isNull() {
        return value == null;
    }
}
