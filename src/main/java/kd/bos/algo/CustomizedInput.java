/*
 * An Input that supplies its own rows as Object[] arrays through createIterator and is released by
 * close.
 */
package kd.bos.algo;

import java.io.Closeable;
import java.util.Iterator;

public interface CustomizedInput extends Input, Closeable {
    Iterator<Object[]> createIterator();

    @Override
    void close();
}
