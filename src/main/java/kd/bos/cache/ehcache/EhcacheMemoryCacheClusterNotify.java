/*
 * Relays local cache changes across the cluster and applies incoming ones locally. A broadcast
 * goes through a broadcast service method found by reflection and carries this class name, a
 * method name and its arguments; the names sent match the static clear, remove and removeMapFields
 * here. A per-thread flag separates the two directions. Those static methods turn the flag off
 * while they touch the local cache, so a cache that reports through notifySync on the same thread,
 * as the wrapper does, does not broadcast the change again.
 */
package kd.bos.cache.ehcache;

import java.lang.reflect.Method;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class EhcacheMemoryCacheClusterNotify {

    private static Class<?> broadcastClass;
    private static Method broadcastMessage;
    private static CacheFactory factory;
    private static ThreadLocal<Boolean> needNotify;

    static {
        // If the class or method cannot be found, broadcastMessage stays null and notify sends
        // nothing. The lookup takes the first declared method with that exact name.
        try {
            broadcastClass = Class.forName("kd.bos.mq.broadcast.BroadcastService");
            Method[] methods = broadcastClass.getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals("boradcastMessage")) {
                    broadcastMessage = m;
                    break;
                }
            }
            factory = CacheFactory.getCommonCacheFactory();
        } catch (Exception e) {
        }

        // Defaults to true, so ordinary cache changes broadcast unless the current thread is
        // inside one of the apply methods below.
        needNotify = new ThreadLocal<Boolean>() {

            @Override
            protected Boolean initialValue() {
                return new Boolean(true);
            }
        };

    }

    public static void clear(String region, String type) {
        try {
            needNotify.set(false);
            LocalMemoryCache defaultCacheRegion = factory.$getLocalMemoryCache(region, type);
            if (defaultCacheRegion != null) {
                defaultCacheRegion.clear();
            }
        } finally {
            // Restored in finally so that an exception while clearing cannot leave this thread
            // muted for later, unrelated changes.
            needNotify.set(true);
        }
    }

    public static void remove(String region, String type, String[] keys) {
        try {
            needNotify.set(false);
            LocalMemoryCache defaultCacheRegion = factory.$getLocalMemoryCache(region, type);
            if (defaultCacheRegion != null) {
                defaultCacheRegion.remove(keys);
            }
        } finally {
            needNotify.set(true);
        }
    }

    public static void removeMapFields(String region ,String type, String key, String[] fields) {
        try {
            needNotify.set(false);
            LocalMemoryCache defaultCacheRegion  = factory.$getLocalMemoryCache(region,type);
            if (defaultCacheRegion != null) {
                defaultCacheRegion.removeMapFields(key, fields);
            }
        } finally {
            needNotify.set(true);
        }
    }

    public static void notifySync(String method, Object... params) {
        if (needNotify.get()) {
            notify(method, params);
        }
    }

    private static void notify(String method, Object[] params) {
        if (broadcastMessage != null) {
            try {
                broadcastMessage.invoke(broadcastClass, EhcacheMemoryCacheClusterNotify.class.getName(), method, params);
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.rabbitmqException, new Object[]{"broadcast message error"});
            }
        }
    }
}
