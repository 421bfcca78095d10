/*
 * Abstract facade for pausing, resuming and stopping the node and reading its active request
 * counts. One shared ServerManagerImpl is created at class load and returned by getManager.
 */
package kd.bos.ha.manager;

public abstract class ServerManager {
	private static ServerManager manager = new ServerManagerImpl();

	public static ServerManager getManager() {
		return manager;
	}

	public abstract void pauseServer();

	/**
	 * 
	 * 停服务，同步进行
	 * 
	 * @param timeoutMillseconds 等待活动请求结束的最长毫秒数
	 */
	public abstract void stopServer(int timeoutMillseconds);

	public abstract void resumeServer();

	public abstract String getActiveStatus();

	public abstract int getActiveCount();
}
