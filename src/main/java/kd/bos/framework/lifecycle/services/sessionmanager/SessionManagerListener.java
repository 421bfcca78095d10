/*
 * Holds the SessionListener instances that are called when a session is destroyed. The static
 * initializer creates each class from a fixed list by reflection when this class is first loaded.
 * If any listener class cannot be created, the Error raised there makes this class fail to
 * initialize. destory then calls every listener in list order.
 */
package kd.bos.framework.lifecycle.services.sessionmanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SessionListener;

public class SessionManagerListener {
	
	private static Log log = LogFactory.getLog(SessionManagerListener.class);
	
	private static List<SessionListener> listenerList = new ArrayList<SessionListener>();
	private static String[] sessionServiceClasses = null;
	
	static{
		sessionServiceClasses = getSessionListenerClassString();
		
		for(int i = 0; i<sessionServiceClasses.length; i++){
			SessionListener s = createByClass(sessionServiceClasses[i]);
			
			addListener(s);
		}
	}
	
	private static void addListener(SessionListener listener){
		listenerList.add(listener);
	}
	
	@SuppressWarnings("deprecation")
	private static SessionListener createByClass(String className){
		try {
			return (SessionListener) Class.forName(className).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new Error("Can't create SessionListener by "+className);
		}
	}
	
	private static String[] getSessionListenerClassString(){
		
		return new String[]{"kd.bos.web.SessionTimeoutListener"};
	}

	public static void destory(String sessionId) {
		listenerList.forEach(listener -> {
			// Each listener's exception is logged with its class name, so the remaining listeners
			// still run.
			try {
				listener.destroy(sessionId);
			} catch (Exception e) {
				log.error("sessionManagerListener destory session error,class:" + listener.getClass().getName()
						, e);
			}
		});
	}
}
