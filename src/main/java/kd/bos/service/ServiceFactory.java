package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service factory that DispatchService.invoke callers name ("kd.bos.service.ServiceFactory"):
 * the services of this node by name ("FormService", "DebugService", ...), as registered here.
 */
public class ServiceFactory {

	private static final Map<String, Object> services = new ConcurrentHashMap<>();

	public static void register(String serviceName, Object service) {
		services.put(serviceName, service);
	}

	/**
	 * Null when no service is registered under the name.
	 */
	public static Object getService(String serviceName) {
		return services.get(serviceName);
	}
}
