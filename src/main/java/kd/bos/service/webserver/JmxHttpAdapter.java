/*
 * Exposes the platform MBean server through an HTML adaptor when JMX_HTTP_PORT is set. Each
 * setting is read first from system properties, then from environment variables. Without both a
 * user and a password it logs an error and returns. Otherwise it registers the adaptor under a
 * fixed object name, binds it to the port and starts it, logging any failure.
 */
package kd.bos.service.webserver;

import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * <h1> JMX Adapter<br>
 * 1、JMX_HTTP_ADMIN_USER (required)<br>
 * 2、JMX_HTTP_ADMIN_PASSWORD (required)
 * 
 */
public class JmxHttpAdapter {
	
	private static Logger log = Logger.getLogger(JmxHttpAdapter.class);
	
	/**
	 * <h1> 启动JMX
	 */
	public static void start() {
		String s = getProperty("JMX_HTTP_PORT", null);
		if(s == null)
			return;
		// A port value that is not a decimal integer throws NumberFormatException here, before the
		// credentials are checked.
		int port = Integer.parseInt(s);
		
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		HtmlAdaptorServer adapter = new HtmlAdaptorServer();
		// The adapter is not started when user or password is set neither as a system property
		// nor as an environment variable.
		String user = getProperty("JMX_HTTP_ADMIN_USER", null);
		String password = getProperty("JMX_HTTP_ADMIN_PASSWORD", null);
		if (user == null || password == null) {
			log.error("Jmx http adapter not started: JMX_HTTP_ADMIN_USER and JMX_HTTP_ADMIN_PASSWORD must be set.");
			return;
		}
		
		adapter.addUserAuthenticationInfo(new AuthInfo(user, password));
		try {
			ObjectName adapterName = new ObjectName("Server:name=HttpAdaptor");
			adapter.setPort(port);
			mbs.registerMBean(adapter, adapterName);
			adapter.start();
			log.info("Jmx http adapter started.");
		} catch (Exception e) {
			log.error("Start jmx http adapter error.", e);
		}
	}
	
	/**
	 * System properties take precedence over environment variables: a property JMX_HTTP_PORT=9000
	 * hides an environment variable JMX_HTTP_PORT=8000.
	 */
	private static String getProperty(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		value = System.getenv(key);
		if (value != null) {
			return value;
		}
		return defaultValue;
	}
}
