/*
 * Gives callers typed access to services reached through DispatchService. getBOSService builds a
 * dynamic proxy for an interface and caches it. Each call on that proxy is forwarded by method
 * name to invokeBOSServiceByAppId. The other helpers invoke a service directly, choosing the
 * target by app id, by form id, or always "bos". A static initializer registers groups of app ids
 * with ServiceLookup once, when the class is loaded.
 */
package kd.bos.login.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

public class DispatchServiceHelper {

	/**
	 * Cache of proxies keyed by the lower-cased string appId#serviceName#interfaceName.
	 */
	private static Map<String, Object> proxyMap = new ConcurrentHashMap<>();

	public static <T> T getBOSService(String appId, String serviceName, Class<T> bizCls) {

		// A null service name defaults to the interface's simple name.
		if (serviceName == null) {
			serviceName = bizCls.getSimpleName();
		}

		// early check
		String key = (appId + "#" + serviceName + "#" + bizCls.getName()).toLowerCase();
		Object obj = proxyMap.get(key);
		if (obj == null) {
			// Double-checked locking: the second get inside the lock ensures that callers racing
			// on the same key create only one proxy.
			synchronized (proxyMap) {
				obj = proxyMap.get(key);
				if (obj == null) {
					final String sn = serviceName;
					obj = Proxy.newProxyInstance(bizCls.getClassLoader(), new Class[] { bizCls },
							new InvocationHandler() {
								@Override
								public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
									// Only the method name and the arguments are forwarded; the
									// parameter types and the proxy itself are not passed on.
									return invokeBOSServiceByAppId(appId, sn, method.getName(), args);
								}
							});
					proxyMap.put(key, obj);
				}
			}
		}
		// The cast is unchecked; the key includes the interface name, so the cached proxy
		// implements the bizCls of this call.
		return (T) obj;
	}

	public static Object invokeBOSServiceByFormId(String formId, String serviceName, String methodName, Object... paras) {
		// Needs two remote calls: the form's app id is first resolved through FormService on
		// "bos", then the service is invoked on that app.
		String appId = (String)invokeBOSService("FormService", "getAppId", formId);
		DispatchService service = serviceLookup(appId);
		return service.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, paras);
	}

	private static DispatchService serviceLookup(String appId) {
		DispatchService service = null;
		// The app id is mapped to the app id that serves it before the DispatchService is looked
		// up.
		String serviceAppId = ServiceLookup.getServiceAppId(appId);
		service = ServiceLookup.lookup(DispatchService.class, serviceAppId);
		return service;
	}

	public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... paras) {
		DispatchService service = serviceLookup(appId);
		return service.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, paras);
	}

	public static Object invokeBOSService(String serviceName, String methodName, Object... paras) {
		// No app id mapping is done here; the lookup always targets "bos".
		DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
		return service.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, paras);
	}

	//放在该类static范围内，保证只运行一次
	static {
		//bos
		ServiceLookup.addSystemAppId(new String[] { "bos", "bd" });
		//scm
		ServiceLookup.addSystemAppId(new String[] { "pur", "pbd", "quo", "scp", "sou", "srm","bdm", "mm","lbd", "im", "bid", "adm", "ent" });
		//er
		ServiceLookup.addSystemAppId(new String[] { "er","exp","em","ir","tra" });
		//ssc
		ServiceLookup.addSystemAppId(new String[] { "ssc","task" });
		//iscb
		ServiceLookup.addSystemAppId(new String[] { "iscb" });
		//fi
		ServiceLookup.addSystemAppId(new String[] { "fibd","ai","ap","bcm", "cas", "iep", "gl", "pa", "fa","rpt","cm","aifs" });
		// bcm_calcnode is registered in its own call, apart from the fi group on the line above.
		ServiceLookup.addSystemAppId(new String[] { "bcm_calcnode" });
		//haos
		ServiceLookup.addSystemAppId(new String[] { "haos", "hbp", "hbss", "hjms", "hers", "hbom"});
		//mdi
		ServiceLookup.addSystemAppId(new String[] { "mdr", "dpa", "dbp","dbd","bbc","mem" });
		//dms
        ServiceLookup.addSystemAppId(new String[] { "tc" });

	}
}
