/*
 * Delivers property-change keys to registered objects on a background thread. notify only queues
 * the key; the scan thread takes each key in turn and calls updateSystemProperty(String), by
 * reflection, on the object registered for it. Keys with no registered object are dropped.
 */
package kd.bos.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/*接收系统属性变更通知，
 * 并在后台线程中回调已注册关注者的 updateSystemProperty 方法
 */
public class ConfigurationUpdateObserver {

    /**
     * Unbounded, so offer in notify never blocks or fails; keys are delivered in the order queued.
     */
    private static LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private static final Logger logger = Logger.getLogger(ConfigurationUpdateObserver.class.getName());
    /**
     * One object per key; registering again for the same key replaces the earlier object.
     */
    private static ConcurrentHashMap<String, Object> interesters =
            new ConcurrentHashMap<String, Object>();
    private static ConcurrentHashMap<Class<?>, Method> methods =
            new ConcurrentHashMap<Class<?>, Method>();

    static {
        // Started once, when the class loads; as a daemon it does not keep the JVM from exiting.
        Thread thread = new Thread(new SystemPropertyUpdateScan());
        thread.setDaemon(true);
        thread.start();
    }

    public static void notify(String key) {
        events.offer(key);
    }

    /**
     * interest 必须具有如下方法
     *
     * public void updateSystemProperty(String key)
     *
     * @param key
     * @param interest
     */
    public static void registerInterest(String key, Object interest) {
        interesters.put(key, interest);
    }

    private static void notifyInterest(String key) {
        final Object obj = interesters.get(key);

        if (obj == null) {
            return;
        }

        Method method = methods.get(obj.getClass());

        if (method == null) {
            try {
                // Only methods declared on the object's own class are found, not inherited ones;
                // when none exists the key is dropped silently and the lookup repeats on the next
                // notification.
                method = obj.getClass().getDeclaredMethod("updateSystemProperty", String.class);
                methods.putIfAbsent(obj.getClass(), method);
            } catch (NoSuchMethodException | SecurityException e) {
            }
        }

        if (method != null) {
            try {
                // Any failure of the callback is logged and not rethrown, so the loop keeps serving later keys.
                method.invoke(obj, key);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                logger.log(Level.WARNING, "updateSystemProperty failed for key " + key + " on "
                        + obj.getClass().getName(), e);
            }
        }
    }

    static class SystemPropertyUpdateScan implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    // An interrupt is swallowed, so this thread never ends.
                    String key = events.take();
                    notifyInterest(key);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
        }

    }
}
