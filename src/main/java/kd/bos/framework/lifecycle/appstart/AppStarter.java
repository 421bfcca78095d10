package kd.bos.framework.lifecycle.appstart;

/**
 *介于起对应插件部署成功后进行的自启动应用接口
 *	需要在 
 *		appstarter.properties 中配置对应应用
 */
public interface AppStarter {
	
	/**
	 * 业务应用启动接口
	 */
	public void start();
}
