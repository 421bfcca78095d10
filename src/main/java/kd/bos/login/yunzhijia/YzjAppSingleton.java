package kd.bos.login.yunzhijia;

/**
 * The collaboration-platform apps known besides the configured YZJAppID: the secret of app &lt;appId&gt;
 * is the setting YZJAppSecret.&lt;appId&gt;.
 */
public class YzjAppSingleton {

	private static final YzjAppSingleton instance = new YzjAppSingleton();

	public static YzjAppSingleton getInstance() {
		return instance;
	}

	public AppInfo getAppInfo(String appId) {
		String secret = System.getProperty("YZJAppSecret." + appId);
		if (secret == null) {
			return null;
		}
		AppInfo app = new AppInfo();
		app.setAppId(appId);
		app.setSecret(secret);
		return app;
	}
}
