/*
 * Holds a fixed list of configuration keys to skip and a process-wide key/value replacement map.
 * Both are static, mutable and unsynchronized, and they are shared by every caller.
 */
package kd.bos.login.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MCUtils {

	static List<String> filterList = new ArrayList<>();
	static Map<String,String> replaceMap = new HashMap<>();
	static{
		filterList.add("redis.serversForCache.ip_port");
		filterList.add("redis.serversForSession.ip_port");
		filterList.add("redis.properties");
		filterList.add("redis.serversForCache");
		filterList.add("redis.serversForSession");
		filterList.add("domain.contextUrl");
	}

	/**
	 * Requires an exact, case-sensitive match against the six listed keys. A null key returns
	 * false because equals(null) is false.
	 */
	public static boolean needIgnore(String key) {
		boolean needIgnore = false;
		for (String url : filterList) {
			if (url.equals(key)) {
				needIgnore = true;
				break;
			}
		}
		return needIgnore;
	}
	
	/**
	 * A later put for the same key overwrites the earlier value, and getReplaceItem returns null
	 * for a key that was never put.
	 */
	public static void putReplaceItem(String key,String value) {
		replaceMap.put(key, value);
	}
	
	public static String getReplaceItem(String key) {
		return replaceMap.get(key);
	}
}
