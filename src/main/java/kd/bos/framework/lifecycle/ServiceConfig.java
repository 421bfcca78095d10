/*
 * Reads the service list from one global configuration key as properties text whose entries look
 * like "name=className;dep1,dep2". Each entry becomes a ServiceItem, and the dependencies are
 * linked into a parent/child graph. The JVM exits on a dependency cycle. Every class reachable
 * from the root items is then instantiated, and an item whose class fails is disabled along with
 * all its descendants. The work runs once during class initialization; getServerItems returns the
 * surviving roots, or null when the key is absent.
 */
package kd.bos.framework.lifecycle;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceConfig
{
    private static Log log = LogFactory.getLog(ServiceConfig.class);
    private static String configKey = "bos.lifecycle.servicelist";
    /**
     * Declared after log and configKey because static fields initialize in textual order; placed
     * earlier, parse would read a null key.
     */
    private static ServiceItem[] serviceItems = parse();

    public static ServiceItem[] getServerItems() {
        return serviceItems;
    }

    private static ServiceItem[] parse() {
        String content = ConfigurationFactory.getGlobalConfiguration().getProperty(configKey);
        if (content == null)
            return null;
        return parseIni(content);
    }

    private static ServiceItem[] parseIni(String content)
    {
        Properties props = new Properties();
        try {
            props.load(new StringReader(content));
        } catch (IOException e) {
        	throw new KDException(e, BosErrorCode.configParseException, new Object[] { configKey });
        }

        // Keeps the order in which Properties yields its entries, which is not file order; a name
        // repeated in the text keeps only its last value.
        Map map = new LinkedHashMap();
        for (Map.Entry entry : props.entrySet()) {
            String name = (String)entry.getKey();
            String value = (String)entry.getValue();
            if ((name == null) || (name.trim().length() == 0) || (value == null) || (value.trim().length() == 0)) {
                continue;
            }
            name = name.trim();
            value = value.trim();

            ServiceItem item = new ServiceItem(name, value);
            map.put(name, item);
        }

        ArrayList<ServiceItem> list = new ArrayList<>();
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            ServiceItem item = (ServiceItem)entry.getValue();
            if (item.depends == null) {
                list.add(item);
            }
            else {
                boolean found = false;
                // Dependency names that match no configured item are ignored. For "b=X;a,zz" with
                // only a configured, b becomes a child of a; if neither matched, b would be a
                // root.
                for (String depend : item.depends)
                {
                    ServiceItem parent = (ServiceItem)map.get(depend);
                    if (parent != null) {
                        found = true;
                        parent.children.add(item);
                        item.parents.add(parent);
                    }
                }
                if (!found)
                {
                    list.add(item);
                }
            }
        }

        // Runs after every edge is linked, so a cycle is found whichever entry closes it.
        iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            ServiceItem item = (ServiceItem)entry.getValue();
            ArrayList<ServiceItem> parents = item.parents;
            for (ServiceItem parent : parents) {
                checkDeadLoop(parent, item);
            }
        }

        // check recurses into children, so every item hangs below some root and is instantiated,
        // because the graph has no cycles; roots that fail are dropped from the result.
        ArrayList<ServiceItem> list2 = new ArrayList<>();
        for (ServiceItem item : list) {
            if (check(item)) {
                list2.add(item);
            }
        }
        return list2.toArray(new ServiceItem[list2.size()]);
    }

    private static void checkDeadLoop(ServiceItem parent, ServiceItem item)
    {
        checkDeadLoop(parent, item, new HashSet<ServiceItem>());
    }

    private static void checkDeadLoop(ServiceItem parent, ServiceItem item, Set<ServiceItem> visited)
    {
        // Reached when walking up from parent arrives back at item. For a depends on b and b on a,
        // checking (b, a) finds a among b's parents and ends the JVM with status 0.
        if (parent.name.equals(item.name)) {
            log.error("servicelist dead loop on service " + item.name);
            System.exit(0);
        }
        // Stops shared ancestors in diamond-shaped graphs from being walked twice.
        if (!visited.add(parent))
            return;

        for (ServiceItem pparent : parent.parents)
            checkDeadLoop(pparent, item, visited);
    }

    private static boolean check(ServiceItem item)
    {
        Object instance;
        try
        {
            Class clazz = Class.forName(item.className);
            instance = clazz.newInstance();
            if ((instance instanceof Service)) {
                for (ServiceItem child : item.children) {
                    // A child's result is ignored: a failing child disables itself and its
                    // subtree, while this parent still counts as valid.
                    check(child);
                }
                item.instance = ((Service)instance);
                return true;
            }
            log.error(item.className + " doesn't implement Service interface.");
        } catch (Throwable t) {
            log.error(item.className + " can't be instanced.", t);
        }
        // Reached both when the class cannot be instantiated and when it does not implement
        // Service.
        log.error("Service " + item.name + " can't start, all descendants can't start also.");
        for (ServiceItem child : item.children) {
            setDisableCascade(child, item.name);
        }
        item.disable = true;
        return false;
    }

    private static void setDisableCascade(ServiceItem item, String name) {
        item.disable = true;
        log.error("Service " + item.name + " can't start because it depends on " + name + ", which can't start.");
        for (ServiceItem child : item.children)
            setDisableCascade(child, name);
    }
}
