/*
 * Builds the cache factory lazily with double-checked locking; newBuilder always returns one
 * shared builder, and build on any builder returns the same CacheFactoryImpl.
 */
package kd.bos.cache;

public class CacheFactoryBuilder {
    private static CacheFactoryBuilder defaultBuilder = new CacheFactoryBuilder();

    public static CacheFactoryBuilder newBuilder() {
        return defaultBuilder;
    }

    private static volatile CacheFactory instance = null;

    public CacheFactory build() {
        if (instance == null) {
            synchronized (CacheFactoryBuilder.class) {
                if (instance == null) {
                    instance = new CacheFactoryImpl();
                }
            }
        }
        return instance;
    }

}
