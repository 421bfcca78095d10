package kd.bos.xdb;

/**
 * A query timeout in force on the current thread until closed.
 */
public interface QueryTimeout extends AutoCloseable {

    int getSeconds();

    @Override
    void close();
}
