/*
 * Stores debug id to route key bindings in the shared distributed cache under the "debug" type, so
 * nodes sharing that cache see the same bound provider.
 */
package kd.bos.dubbo.debug.conf;

import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactoryBuilder;
import kd.bos.cache.DistributeSessionlessCache;

public class ClusterDebugAttachConf implements DebugAttachConf {

	private final static String type = "debug";

	private DistributeSessionlessCache cache = CacheFactoryBuilder.newBuilder().build().getDistributeSessionlessCache();

	@Override
	public void attach(String debugId, String url) {
		// Skips the write when the cache already holds the same route key for this debug id.
		if (!Objects.equals(cache.get(type, debugId), url)) {
			cache.put(type, debugId, url);
		}
	}

	@Override
	public void detachByDebugId(String debugId) {
		cache.remove(type, debugId);
	}

	@Override
	public void detachByRouteKey(String routeKey) {
		Map<String, String> map = cache.getAll(type);
		for (String debugId : map.keySet()) {
			if (routeKey.equals(map.get(debugId))) {
				cache.remove(type, debugId);
			}
		}
	}

	@Override
	public String getRouteKey(String debugId) {
		return cache.get(type, debugId);
	}

}
