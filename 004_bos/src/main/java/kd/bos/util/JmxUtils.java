package kd.bos.util;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

/**
 * Reads MBean attributes of this JVM's platform MBean server.
 */
public class JmxUtils {

	/**
	 * The attribute's value; any failure (unknown bean or attribute) is rethrown unchecked.
	 */
	public static Object getAtt(String objectName, String attribute) {
		try {
			return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(objectName), attribute);
		} catch (Exception e) {
			throw new RuntimeException("jmx read " + objectName + "." + attribute + " failed", e);
		}
	}
}
