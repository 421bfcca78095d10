/*
 * Keeps one shared Config and configures TCA from it at most once, until the public initialized
 * flag is cleared, as KSign does when the Config changes.
 */
package kd.bos.ca.itrus;

import cn.topca.api.cert.CertApiException;
import cn.topca.api.cert.TCA;

import java.io.IOException;

/**
 * CA的初始化  单例
 */
public class ConfigTool {
	private static ConfigTool configTool= new ConfigTool();
	public Config config;
	private ConfigTool(){
		
	}
	 public static ConfigTool getInstance() {
			return configTool;
		 }
	
	 public static boolean initialized = false;
	 
	//初始化CA功能 配置错误  会抛异常
	public void init() throws IOException,CertApiException{
		if(initialized)return;
		
			if(config == null){
				// Without a stored Config, a default is built from system properties and the
				// resource file.
				TCA.config(new Config().getJson());
				
			}else{
				TCA.config(config.getJson());
			}
			// Set only after TCA.config returns, so a failure makes the next call try again.
			initialized = true;
	}


	public Config getConfig() {
		return config;
	}


	public void setConfig(Config config) {
		this.config = config;
	}

	
}
