package kd.bos.algo.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * file system storage interface.
 */
public interface FileSystemStorage {

    /**
     * Creates the directory called name. As with create, writetimeout is passed to the
     * implementation, which decides its unit and effect.
     */
    boolean createDirectory(String name, long writetimeout) throws IOException;

    /**
     * create a file storage
     *
     * @param name
     * @param writetimeout
     * @return
     * @throws IOException
     */
    OutputStream create(String name, long writetimeout) throws IOException;

    /**
     * open a file storage
     *
     * @param name
     * @return
     * @throws IOException
     */
    InputStream open(String name) throws IOException;

    /**
     * check the name is exists
     *
     * @param name
     * @return
     * @throws IOException
     */
    boolean exists(String name) throws IOException;

    /**
     * delete the name storage.
     *
     * @param name
     * @return
     * @throws IOException
     */
    boolean delete(String name) throws IOException;

    /**
     * get filesystem storage name
     * @return
     */
    String getName();
}
