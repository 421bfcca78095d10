/*
 * Finds the CustomSerializable for a class name, either from a CustomerSerializer annotation on
 * that class or from a name-to-class mapping read from the CustomSerializableProvider.config
 * system property in Properties text format. The chosen class is instantiated with its no-argument
 * constructor, and the instance is cached per class name. Lookups that find nothing or fail return
 * null and are retried on the next call.
 */
package kd.bos.dubbo;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 取得指定类自定义序列化器
 *
 */
public class CustomeSerializableProvider {
    private static final Logger log = Logger.getLogger(CustomeSerializableProvider.class.getName());
    private static Properties properties = new Properties();
    private static Map<String, CustomSerializable> cacheSerializable;

    static {
        try {
            init();
        } catch (Exception e) {
            // A malformed config is logged at FINE, and the class still initializes.
            log.log(Level.FINE,e.toString(),e);
        }
        cacheSerializable = Collections.synchronizedMap(new HashMap<>());
    }

    public static CustomSerializable getCustomSerializableClassName(String className) {

        if (cacheSerializable.containsKey(className)) {
            return cacheSerializable.get(className);
        }

        String customSerializableClassName = properties.getProperty(className);
        try {
            Class<?> c = Class.forName(className);
            // The annotation takes precedence over the config entry; without an explicit className
            // it supplies the annotation's default.
            if (c.isAnnotationPresent(CustomerSerializer.class)) {
                CustomerSerializer cs = c.getAnnotation(CustomerSerializer.class);
                customSerializableClassName = cs.className();
            }
        } catch (ClassNotFoundException e) {
           // If the class cannot be loaded, the config entry is still used.
           log.log(Level.FINE,e.toString(),e);
        }
        if (customSerializableClassName != null) {
            try {
                Class<?> c = Class.forName(customSerializableClassName);
                CustomSerializable instance = (CustomSerializable) c.newInstance();
                cacheSerializable.put(className, instance);
                return instance;
            } catch (Exception e) {
               log.log(Level.FINE,e.toString(),e);
            }
        }
        return null;
    }


    private static void init() throws IOException {
        String pstr = System.getProperty("CustomSerializableProvider.config");
        if (pstr != null) {
            properties.load(new StringReader(pstr));
        }
    }

}
