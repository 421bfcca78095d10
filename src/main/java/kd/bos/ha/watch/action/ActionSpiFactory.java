/*
 * Maps action type keys to ActionSpi instances created by reflection. The constructor reads
 * SpiProvider.properties from the classpath, where each entry pairs a key with an implementation
 * class name. It instantiates each listed class once and stores it under its key. get then looks
 * instances up by that key, so repeated lookups of a key return the same shared instance.
 */
package kd.bos.ha.watch.action;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ActionSpiFactory {
    private HashMap<String, ActionSpi> map = new HashMap<>();
    private static Log logger = LogFactory.getLog(ActionSpiFactory.class);

    private static final String configKey = "ha.watch";
    private static final String configKey_actionspiprovider = "ha.watch.actionspi.provider";

    public ActionSpiFactory() {
        initSpi();
    }

    private void initSpi() {
        Map<String, String> providers = getProviders();
        for (Map.Entry<String, String> provider : providers.entrySet()) {
            try {
                // Both key and class name are trimmed, and the class needs an accessible
                // no-argument constructor; a failure for one entry is logged and skipped so the
                // other providers still load.
                Class<?> clazz = Class.forName(provider.getValue().trim());
                ActionSpi spi = (ActionSpi)clazz.newInstance();
                if (spi != null) {
                    map.put(provider.getKey().trim(), spi);
                }
            } catch (Exception ex) {
                logger.error("Error when create action spi instance: " + ex.getMessage());
            }
        }
    }

    /**
     * 动态加载SPi
     * 
     * @return
     */
    private Map<String, String> getProviders() {
        Map<String, String> map = new HashMap<>();
        // A missing resource or malformed file lands in the catch below, which logs the error and
        // returns an empty map.
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("SpiProvider.properties")) {
            Properties prop = new Properties();
            prop.load(in);
            Iterator<String> it = prop.stringPropertyNames().iterator();
            while (it.hasNext()) {
                String key = it.next();
                map.put(key, prop.getProperty(key));
            }
        } catch (Exception ex) {
            logger.error("Error when load config from SpiProvider.properties: " + ex.getMessage());
        }
        return map;
    }

    /**
     * 根据类型获取spi实例
     * 
     * @param type
     * @return
     */
    public ActionSpi get(String type) {
        // An empty map, for example after the properties file could not be read, triggers another
        // load attempt on every call; an unknown type returns null.
        if (map.isEmpty())
            initSpi();
        return map.get(type);
    }

}
