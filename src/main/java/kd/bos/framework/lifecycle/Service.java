package kd.bos.framework.lifecycle;

/**
 * A service the LifecycleManager starts and stops: the system services of SystemServiceConfig and
 * those listed in bos.lifecycle.servicelist.
 */
public interface Service {

	/**
	 * 服务名称
	 */
	String getName();

	/**
	 * 返回当前服务是否已经启动.
	 */
	boolean isStarted();

	/**
	 * 用来开启这个服务.
	 */
	void start();

	/**
	 * 用来停止这个服务.
	 */
	void stop();
}
