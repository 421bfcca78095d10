/*
 * Reads three JMX Count attributes (active servlet requests, dubbo provider requests, mq
 * consumers) and sets the paused flag by writing the static Instance.isPausedServiceByMonitor
 * field through reflection. stopServer chains these steps: pause, poll the counts once a second
 * until they reach zero or the timeout passes, stop the lifecycle, wait 5 seconds, then exit the
 * JVM.
 */
package kd.bos.ha.manager;

import java.lang.reflect.Field;

import kd.bos.framework.lifecycle.LifecycleManager;
import kd.bos.util.JmxUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerManagerImpl extends ServerManager {
	private static final String webRequest = "kd.metrics:name=kd.metrics.servletfilter.activeRequests";
	private static final String dubboRequest = "kd.metrics:name=kd.metrics.dubbo.provider.activeRequests";
	private static final String mqRequest = "kd.metrics:name=kd.metrics.mq.consumer.activeConsumers";

	private static final String COUNT = "Count";

	/**
	 * The logger is named after ServerManager, not this class.
	 */
	private static Logger log = LoggerFactory.getLogger(ServerManager.class);

	
	/**
	 * 获取 jetty dubbo mq的请求状态
	 */
	@Override
	public String getActiveStatus() {
		StringBuffer sb = new StringBuffer();
		// Each attribute value is appended as returned by JmxUtils, with no conversion.
		sb.append("web request activing: ").append(JmxUtils.getAtt(ServerManagerImpl.webRequest, ServerManagerImpl.COUNT))
				.append("<br/>");
		sb.append("dubbo activing: ").append(JmxUtils.getAtt(ServerManagerImpl.dubboRequest, ServerManagerImpl.COUNT))
				.append("<br/>");
		sb.append("mq activing: ").append(JmxUtils.getAtt(ServerManagerImpl.mqRequest, ServerManagerImpl.COUNT))
				.append("<br/>");

		return sb.toString();

	}

	@Override
	public int getActiveCount() {
		double count = 0;
		// The three counts are summed as doubles and truncated to int. A read that fails counts as
		// 0, so an unreadable bean never holds up the stop wait.
		count = count + this.getActiveCount(ServerManagerImpl.webRequest, ServerManagerImpl.COUNT);
		count = count + this.getActiveCount(ServerManagerImpl.dubboRequest, ServerManagerImpl.COUNT);
		count = count + this.getActiveCount(ServerManagerImpl.mqRequest, ServerManagerImpl.COUNT);
		return (int) count;
	}

	private double getActiveCount(String objName, String attr) {
		try {
			// The value is parsed from its toString form; a null or non-numeric value throws and
			// yields 0.
			return Double.valueOf(JmxUtils.getAtt(objName, attr).toString());
		} catch (Throwable e) {
			return 0;
		}
	}

	@Override
	public void pauseServer() {
		this.pausedServerByMonitor(true);
	}

	@Override
	public void resumeServer() {
		this.pausedServerByMonitor(false);
	}

	@Override
	public void stopServer(int timeoutMillseconds) {

		long currentTimeMillis = System.currentTimeMillis();
		try {
			this.pauseServer();

			// With a 30000 ms timeout, the counts are checked about once a second, and waiting
			// ends after more than 30000 ms even if requests remain.
			while ((this.getActiveCount() != 0) && (System.currentTimeMillis() - currentTimeMillis <= timeoutMillseconds)) {
				// 等待当前请求全部处理完毕
				Thread.sleep(1000);
			}

			// Runs whether the wait ended with zero active requests or on timeout.
			LifecycleManager.stop();
			// 稍等会
			Thread.sleep(5000);
			// 强制退出进程
			System.exit(0);
		} catch (Exception ex) {
			log.error("pausedServerByMonitor error", ex);
		}

		// When System.exit is reached the JVM exits, so this line runs after an exception was
		// logged.
		log.info("LifecycleManager.stop() executed.");
		
	}

	private void pausedServerByMonitor(boolean paused) {
		try {
			Class<?> c = Class.forName("kd.bos.instance.Instance");
			Field f = c.getDeclaredField("isPausedServiceByMonitor");
			f.setAccessible(true);
			// For a static field the object argument is ignored, and the boolean is boxed and
			// unboxed into the field.
			f.set(c, paused);
		} catch (Throwable e) {
			log.error("pausedServerByMonitor error", e);
		}
	}

}
