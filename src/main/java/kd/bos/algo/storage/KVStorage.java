package kd.bos.algo.storage;

import java.io.IOException;
import java.util.List;

/**
 * key value storage
 */
public interface KVStorage {

    /**
     * get key value storage name
     *
     * @return
     */
    String getName();

    /**
     * create a key value storage
     *
     * @param id
     * @param writetimeout
     * @return
     * @throws IOException
     */
    KVWriter create(String id, long writetimeout) throws IOException;

    /**
     * open a key value storage
     *
     * @param id
     * @return
     * @throws IOException
     */
    KVReader open(String id) throws IOException;

    /**
     * check the id is exists
     *
     * @param id
     * @return
     * @throws IOException
     */
    boolean exists(String id) throws IOException;

    /**
     * delete the id storage
     *
     * @param id
     * @return
     * @throws IOException
     */
    boolean delete(String id) throws IOException;

    /**
     * Writes pairs for one id. Implementations may hold puts in memory until flush, so call flush
     * before the data is read back.
     */
    interface KVWriter {
        /**
         * write a key-value pair
         *
         * @param key
         * @param value
         * @throws IOException
         */
        void put(String key, byte[] value) throws IOException;

        /**
         * flush changed date to storage.
         *
         * @throws IOException
         */
        void flush() throws IOException;
    }

    /**
     * Reads values for one id. Implementations may reject either get form; the Ceph reader throws
     * UnsupportedOperationException for both.
     */
    interface KVReader {
        /**
         * get value for key
         *
         * @param key
         * @return
         * @throws IOException
         */
        byte[] get(String key) throws IOException;

        /**
         * get values for keys
         *
         * @param keys
         * @return
         * @throws IOException
         */
        List<byte[]> get(String[] keys) throws IOException;

    }
}
