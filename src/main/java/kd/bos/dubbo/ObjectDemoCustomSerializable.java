/*
 * Implements CustomSerializable with plain Java object serialization, the same steps as
 * JDKDefaultSerializable. writeObject writes one object to a byte array, and readObject reads one
 * object back. Checked and runtime failures alike are wrapped in a RuntimeException. Both classes
 * produce the standard stream format, so bytes written by either can be read by the other.
 */
package kd.bos.dubbo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * ObjectDemo JDK Serialize implement
 *
 */
@SuppressWarnings({"restriction", "deprecation", "unused"})
public class ObjectDemoCustomSerializable implements CustomSerializable {

    public byte[] writeObject(Object object) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(baos);
            os.writeObject(object);
            return baos.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Reads only the first object in the array; any bytes after it are ignored.
    public Object readObject(byte[] bytes) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes)));
            return ois.readObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
