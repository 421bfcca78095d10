/*
 * Base for key/value configuration sources: subclasses supply keys() and the two-argument
 * getProperty, the one-argument form passes a null default, and toMap copies every key's current
 * value into a new map. Listeners are held in a copy-on-write list, so fireConfigurationChanged
 * can iterate while listeners are being added, calling each in registration order.
 */
package kd.bos.config.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ConfigurationChangeListener;

public abstract class Configuration {
	public abstract Iterator<String> keys();
	
	public String getProperty(String key){
		return getProperty(key,null);
	}
	
	public abstract String getProperty(String key,String defaultValue);
	
	public Map<String,String> toMap(){
		Map<String,String> map=new HashMap<String,String>();
		Iterator<String> iter=keys();
		while(iter.hasNext()){
			String key=iter.next();
			map.put(key, getProperty(key));
		}
		return map;
	}
	
	private List<ConfigurationChangeListener> listeners=new CopyOnWriteArrayList<ConfigurationChangeListener>();
	
	public void addConfigurationChangeListener(ConfigurationChangeListener l){
		listeners.add(l);
	}
	
	public void fireConfigurationChanged(Object key,Object value){
		for(ConfigurationChangeListener l:listeners){
			l.onChange(key, value);
		}
	}
}
