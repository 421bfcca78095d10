/*
 * Chooses which AppStarter implementations to run and hands each one to the thread pool.
 * getDeployAppIds merges the deployed and configured app ids. If there are no ids, or one of them
 * is "debug", every configured starter is loaded; otherwise only the starters mapped to those ids
 * are loaded. The list is stored in the static starterList, which each start replaces.
 */
package kd.bos.framework.lifecycle.appstart;

import java.util.List;

import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * 应用启动类服务
 */
public class AppStarterService implements Service {

	private static Log log = LogFactory.getLog(AppStarterService.class);
	private static List<AppStarter> starterList ;

	@Override
	public String getName() {
		return "AppStarterService";
	}
	
	boolean isStarted =false;

	@Override
	public void start() {
		
		String[] _appIds = getDeployAppIds();
		boolean hasDebug = false;
		if(_appIds !=null) {
			for (String appId : _appIds) {
				if("debug".equals(appId)){
					hasDebug=true;
					break;
				}
			}
		} 
		
		if(_appIds == null || hasDebug){
			starterList = AppStarterInstanceManager.getAppStarter();
		}else{
			starterList = AppStarterInstanceManager.getAppStarter(_appIds);
		}
				
		for (AppStarter appStarter : starterList) {
			try {
				// Each starter is submitted under a task name built from its class name, such as
				// AppStarter-kd.bos.framework.lifecycle.appstart.DemoAppStarter. The catch covers
				// only exceptions from this submission call.
				ThreadPools.executeOnce("AppStarter-"+appStarter.getClass().getName(), () -> {appStarter.start();});
			} catch (Exception e) {
				log.error("appstarter start app error", e);
			}
		}
		isStarted = true;
	}

	/**
	 * Deployed ids come first and configured ids follow, with duplicates kept: {a,b} and {c} give
	 * {a,b,c}. The result is null only when both sources are null.
	 */
	private String[] getDeployAppIds(){
		String[] deployedAppIds = Instance.getDeployedAppIds();
		String[] appIds = Instance.getAppIds();
		if(deployedAppIds ==null){
			return appIds;
		}else if(appIds!=null){
			String[] _ids = new String[deployedAppIds.length+appIds.length];
			System.arraycopy(deployedAppIds, 0, _ids, 0, deployedAppIds.length);
			System.arraycopy(appIds, 0, _ids, deployedAppIds.length, appIds.length);
			return _ids;
		}
		return deployedAppIds;
	}

	@Override
	public void stop() {
		isStarted=false;
		return ;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

}
