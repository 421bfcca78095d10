/*
 * Maps app ids to AppStarter instances using the bundled appstarter.properties. Both public
 * lookups reread the file through get on each call and pass every class name they find to
 * createByClass, which instantiates it by reflection. One lookup is limited to the given ids; the
 * other takes every entry in the file.
 */
package kd.bos.framework.lifecycle.appstart;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 针对应用启动实例管理
 */
public class AppStarterInstanceManager {
	
	private static Log log = LogFactory.getLog(AppStarterInstanceManager.class);

	/**
	 * 读取应用启动配置，加载失败时退出进程
	 * @return 应用id与启动类的映射
	 */
	private static Properties get(){
		Properties p = new Properties();
		// If the file cannot be read, the whole process exits with code -1 instead of getting
		// empty properties.
		try (InputStream in = AppStarterInstanceManager.class.getResourceAsStream("/kd/bos/framework/lifecycle/appstart/appstarter.properties")) {
			p.load(in);
		} catch (IOException e) {
			log.error("Can't load /kd/bos/framework/lifecycle/appstart/appstarter.properties", e);
			System.exit(-1);
		}
		return p;
	}
	
	/**
	 * 创建实例对象
	 * @param className
	 * @return AppStarter
	 */
	@SuppressWarnings("deprecation")
	private static AppStarter createByClass(String className){
		try {
			return (AppStarter) Class.forName(className).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			// This is an Error, not an Exception, so it passes through catch (Exception) handlers
			// and stops the whole lookup.
			throw new Error("Can't create AppStarter by "+className);
		}
	}
	
	/**
	 * 根据应用id获取启动实例对象
	 * @param appids
	 * @return List<AppStarter>
	 */
	public static List<AppStarter> getAppStarter(String[] appids){
		Properties p = get();
		List<AppStarter> ls = new ArrayList<AppStarter>();
		// Ids with no mapping are skipped. The result follows the order of appids, and a repeated
		// id creates a separate instance each time.
		for(String appid:appids) {
			String className = p.getProperty(appid);
			if(className!=null) {
				ls.add(createByClass(className));
			}
		}
		return ls;
	}

	/**
	 * 获取所有应用启动实例
	 * @return List<AppStarter>
	 */
	public static List<AppStarter> getAppStarter(){
		Properties p = get();
		List<AppStarter> ls = new ArrayList<AppStarter>();
		for(String appid:p.stringPropertyNames()) {
			String className = p.getProperty(appid);
			if(className!=null) {
				ls.add(createByClass(className));
			}
		}
		return ls;
	}
}
