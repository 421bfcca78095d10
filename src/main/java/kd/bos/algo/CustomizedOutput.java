/*
 * An Output fed row by row as Object[] arrays, with open and close declared without checked
 * exceptions.
 */
package kd.bos.algo;

import java.io.Closeable;

public interface CustomizedOutput extends Output, Closeable {
    void open();

    void write(Object[] values);

    @Override
    void close();
}
