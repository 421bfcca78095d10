package kd.bos.db;

/**
 * Contract for a batched statement: set parameters for one row, add it, execute or commit, and
 * close.
 */
public interface PreparedBatch extends AutoCloseable{

    void setParams(Object[] params);

    void setParam(int index, Object value);

    void addBatch();

    int[] executeBatch();

    void commitCurrent();

    /**
     * Redeclared without a checked exception, so try-with-resources blocks need no catch for
     * close.
     */
    @Override
    void close();
}
