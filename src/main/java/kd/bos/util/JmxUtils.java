package kd.bos.util;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

/**
 * Reads MBean attributes of this JVM's platform MBean server.
 */
public class JmxUtils {

	/**
	 * The attribute's value; null when no such bean is registered (e.g. a node without a web tier has
	 * no servlet request counter); any other failure is rethrown unchecked.
	 */
	public static Object getAtt(String objectName, String attribute) {
		try {
			return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(objectName), attribute);
		} catch (InstanceNotFoundException e) {
			return null;
		} catch (Exception e) {
			throw new RuntimeException("jmx read " + objectName + "." + attribute + " failed", e);
		}
	}
}
