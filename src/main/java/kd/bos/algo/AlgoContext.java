/*
 * A closeable scope to which Algo instances are added; close throws no checked exception.
 */
package kd.bos.algo;

import java.io.Closeable;

public interface AlgoContext extends Closeable, AutoCloseable {
    @Override
    void close();

    void addAlgo(Algo algo);
}
