/*
 * Resolves storage back ends by name and hands out shared instances. File-system storage is chosen
 * from system properties in get: a property naming a class wins; otherwise the type names local
 * and alluxio map to built-in back ends. Key-value storage is loaded by fixed class names.
 * Instances built by reflection are cached in two concurrent maps keyed by class name, and
 * getStorageByType also caches built-in types under the type name, so repeated lookups return the
 * same object.
 */
package kd.bos.algo.storage;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.AlgoException;
import kd.bos.algo.storage.local.LocalStorage;

/**
 * intermediate result storage factory
 */
public class StorageFactory {

    /**
     * Fallback property, consulted when the key passed to get is null or names an unset property.
     */
    protected static String DEFAULTKEY = "algo.storage";
    /**
     * Prefix of the per-type class property; for type redis the lookup key becomes
     * algo.storage.redis.class.
     */
    protected static String ConfigKeyPrefix = "algo.storage.";

    /**
     * get the alluxio file system storage
     *
     * @return
     */
    public static FileSystemStorage getFileSystemStorage() {
        return getAlluxioStorage();
    }

    /**
     * Unlike get("local"), this builds a new LocalStorage on every call and caches nothing.
     */
    public static FileSystemStorage getLocalFileSystemStorage() {
        return getLocalStorage();
    }

    /**
     * get the redis key-value storage
     *
     * @return
     */
    public static KVStorage getKVStorage() {
        return getRedisStorage();
    }

    public static KVStorage getKVHbaseStorage() {
        return getHbaseStorage();
    }

    public static KVStorage getKVCephStorage() {
        return getCephStorage();
    }

    /**
     * get the storage for configKey.
     *
     * @param configKey,if
     *            null,will use default key algo.storage.
     * @return Storage
     */
    public static FileSystemStorage get(String configKey) {
        if (configKey == null) {
            configKey = DEFAULTKEY;
        }

        // Resolution order is the property named by configKey, then algo.storage, then the literal
        // local; with neither property set, get(null) yields the local back end.
        String v = System.getProperty(configKey);
        if (v == null) {
            v = System.getProperty(DEFAULTKEY);
        }
        if (v == null) {
            v = "local";
        }
        return getStorageByType(v);
    }

    // the real create get
    private static FileSystemStorage getStorageByType(String type) {
        // A configured class name overrides the built-in types and is cached under that class
        // name, not under the type.
        String className = System.getProperty(ConfigKeyPrefix + type + ".class");
        if (className != null) {
            FileSystemStorage storage = file_instances.get(className);
            if (storage != null) {
                return storage;
            }

            return createByClassName(className);
        }

        FileSystemStorage storage = file_instances.get(type);
        if (storage != null) {
            return storage;
        }

        // Type matching ignores case, but the cache key is the type exactly as given, so "Local"
        // and "local" get separate entries.
        if ("local".equalsIgnoreCase(type)) {
            storage = getLocalStorage();
        } else if ("alluxio".equalsIgnoreCase(type)) {
            storage = getAlluxioStorage();
        } else {
            throw new AlgoException("Unsupported storage type:" + type);
        }

        file_instances.put(type, storage);
        return storage;
    }

    private static FileSystemStorage getAlluxioStorage() {
        return createByClassName("kd.bos.algo.storage.alluxio.AlluxioStorage");
    }

    private static KVStorage getRedisStorage() {
        return createKVStorageByClassName("kd.bos.algo.storage.redis.RedisStorage");
    }

    private static KVStorage getHbaseStorage() {
        return createKVStorageByClassName("kd.bos.algo.storage.hbase.HbaseStorage");
    }

    private static KVStorage getCephStorage() {
        return createKVStorageByClassName("kd.bos.algo.storage.ceph.CephStorage");

    }

    private static FileSystemStorage getLocalStorage() {
        return new LocalStorage();
    }

    /**
     * Builds through the no-argument constructor; any failure, including a class that is not a
     * FileSystemStorage, becomes an AlgoException.
     */
    private static FileSystemStorage createByClassName(String className) {
        if (file_instances.containsKey(className)) {
            return file_instances.get(className);
        }

        try {
            Class<?> clazz = Class.forName(className);
            FileSystemStorage storage = (FileSystemStorage) clazz.newInstance();
            file_instances.put(className, storage);
            return storage;
        } catch (Exception e) {
            throw new AlgoException("Can't create storage by class:" + className, e);
        }
    }

    private static KVStorage createKVStorageByClassName(String className) {
        if (kv_instances.containsKey(className)) {
            return kv_instances.get(className);
        }

        try {
            Class<?> clazz = Class.forName(className);
            KVStorage storage = (KVStorage) clazz.newInstance();
            kv_instances.put(className, storage);
            return storage;
        } catch (Exception e) {
            throw new AlgoException("Can't create storage by class:" + className, e);
        }
    }

    /**
     * Shared by all threads; the file map holds both class names and built-in type names as keys.
     */
    private static ConcurrentHashMap<String, FileSystemStorage> file_instances = new ConcurrentHashMap<String, FileSystemStorage>();
    private static ConcurrentHashMap<String, KVStorage> kv_instances = new ConcurrentHashMap<String, KVStorage>();

}
