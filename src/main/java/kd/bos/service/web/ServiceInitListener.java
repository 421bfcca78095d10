/*
 * Servlet-container listener that marks the JVM as a web node through a system property and starts
 * the lifecycle when the context starts, then stops it when the context is destroyed.
 */
package kd.bos.service.web;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import kd.bos.framework.lifecycle.LifecycleManager;

/**
 * <h1> Dubbo容器WEB服务类
 * 用在Node打开时进行默认初始化,关闭时进行回收
 * 
 */
public class ServiceInitListener implements ServletContextListener {

	@Override
	public void contextDestroyed(ServletContextEvent e) {
		LifecycleManager.stop();
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// mservice web node , set system property
		System.setProperty("isWebNode", "true");

		LifecycleManager.start();
	}

}
