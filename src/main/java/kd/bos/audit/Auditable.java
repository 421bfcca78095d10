/*
 * Handle for an open cost; close throws no checked exception.
 */
package kd.bos.audit;

@FunctionalInterface
public abstract interface Auditable
        extends AutoCloseable {
    public abstract void close();
}
