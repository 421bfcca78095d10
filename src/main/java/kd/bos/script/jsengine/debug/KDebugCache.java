/*
 * Stores named values with case-insensitive names, using lower-cased keys and locking on the map.
 */
package kd.bos.script.jsengine.debug;

import java.util.HashMap;
import java.util.Map;

import kd.bos.script.debug.DebugCache;

class KDebugCache implements DebugCache{
	private Map<String,Object> propMap=new HashMap<>();
	
	@Override
	public Object get(String name) {
		synchronized(propMap) {
			return propMap.get(name.toLowerCase());
		}
	}

	@Override
	public void set(String name,Object value) {
		synchronized(propMap) {
			// Setting null removes the name, so null is never stored.
			if(value==null) {
				propMap.remove(name.toLowerCase());
			}else {
				propMap.put(name.toLowerCase(), value);
			}
		}
	}

	@Override
	public void close() throws Exception {
		synchronized(propMap) {
			// Each AutoCloseable value is closed before the map is emptied.
			for(Object value:propMap.values()) {
				if(value instanceof AutoCloseable) {
					((AutoCloseable)value).close();
				}
			}
			propMap.clear();
		}
	}
	
}
