/*
 * Reference-counted resource: refer raises the count, close and unrefer lower it, and the
 * subclass's realClose runs when it reaches zero.
 */
package kd.bos.algo.util.resource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Resource implements Serializable {
    private static final long serialVersionUID = 1004937060457771270L;

    protected transient boolean closed;

    private transient AtomicInteger refCount = new AtomicInteger(0);

    /**
     * Transient fields are not restored, so the counter would be null here and is rebuilt at zero;
     * closed comes back false.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        refCount = new AtomicInteger(0);
    }

    public void refer() {
        refCount.incrementAndGet();
    }

    public void close() {
        if (closed) {
            return;
        }

        if (unrefer()) {
            closed = true;
        }
    }

    public boolean closed() {
        return closed;
    }

    /**
     * A count below zero is taken as zero, so with no refer one close runs realClose; after two
     * refers the first close leaves 1 and the second closes.
     */
    public boolean unrefer() {
        int i = refCount.decrementAndGet();
        if (i < 0) {
            i = 0;
        }
        if (i == 0) {
            realClose();
            return true;
        }
        return false;
    }

    public int getReferCount() {
        return refCount.get();
    }

    public abstract void checkClosed();

    public abstract void realClose();

}
