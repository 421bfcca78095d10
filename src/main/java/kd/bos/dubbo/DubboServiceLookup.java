/*
 * Resolves service interfaces to implementations: in-process beans from DubboBeanManager when
 * local lookup is allowed, otherwise proxies from ProxyFactory cached per interface and appId.
 * Lookups by class default to appId "bos", and debug mode forces appId "debug". When local lookup
 * is allowed, results are wrapped by LocalDebugProxy.
 */
package kd.bos.dubbo;

import com.alibaba.dubbo.config.ReferenceConfig;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dubbo.config.AppUtils;
import kd.bos.dubbo.debug.DebugUtil;
import kd.bos.dubbo.debug.LocalDebugProxy;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.service.lookup.ServiceLookup;

public class DubboServiceLookup extends ServiceLookup {

	/**
	 * Proxy cache: "name_" holds proxies without an app, "name:appId" holds per-app proxies.
	 */
	private static ConcurrentHashMap<String, Object> appIdInstanceMap = new ConcurrentHashMap<>();

	private static boolean canLookupLocal = true;
	static {
		try {
			boolean isDebug = false;
			List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
			for (String arg : args) {
				if (arg.startsWith("-agentlib:jdwp")) {
					isDebug = true;
					break;
				}
			}
			if ("false".equals(System.getProperty("dubbo.service.lookup.local"))) {
				canLookupLocal = false;
			} else {
				// An explicit "true" always allows local lookup; with no property it is allowed
				// unless the JVM has a JDWP agent. For example, an unset property plus
				// -agentlib:jdwp disables it.
				canLookupLocal = "true".equals(System.getProperty("dubbo.service.lookup.local")) ? true : !isDebug;
			}
		} catch (Throwable e) {
		}
	}

	static ErrorCode errorCode = new ErrorCode(DubboServiceLookup.class.getSimpleName(), "%s");

	@Override
	protected <T> T lookupImpl(String id) {
		// Lookup by id always returns null.
		return null;
	}


	@Override
	protected <T> T lookupImpl(Class<T> clazz) {

		return (T) lookupImpl(clazz, "bos");
	}

	private <T> T lookupNotAppSplit(Class<T> clazz) {
		if (canLookupLocal()) {
			T bean = DubboBeanManager.getLocalServiceInstance(clazz);
			if (bean != null) {
				return bean;
			}
		}
		// A proxy is created only after a reference config exists for the interface; otherwise
		// null is returned and nothing is cached.
		ReferenceConfig config = DubboBeanManager.getReferenceConfig(clazz.getName());
		if (config == null) {
			return null;
		}
		String key = clazz.getName() + "_";
		Object o = appIdInstanceMap.get(key);
		if (o == null) {
			try {
				o = ProxyFactory.createProxyNoAppId(clazz);
			} catch (IllegalStateException e) {
				// ProxyFactory's IllegalStateException is rethrown as a KDException naming the
				// interface.
				throw new KDException(e, errorCode,
						new Object[] { "Can't lookup mservice:" + clazz.getName() + "," + e.getMessage() });
			}
			appIdInstanceMap.put(key, o);
		}
		return (T) o;
	}

	protected static boolean canLookupLocal() {
		return canLookupLocal;
	}

	@Override
	protected <T> T lookupImpl(Class<T> clazz, String appId) {
		boolean debugMode = DebugUtil.isDebugMode();
		if (debugMode) {
			appId = "debug";
		}
		T obj = doLookupImpl(clazz, appId);

		if (canLookupLocal()) {
			obj = LocalDebugProxy.debugProxy(clazz, obj);
		}
		return obj;
	}

	private <T> T doLookupImpl(Class<T> clazz, String appId) {
		// Without app splitting, and when appId is not deployed alone, the appId is ignored.
		if (!Instance.isAppSplit() && !AppUtils.isDeployAloneApp(appId)) {
			return lookupNotAppSplit(clazz);
		}
		if (appId == null || appId.length() == 0) {
			//在thread全局设置appId
			throw new KDException(errorCode, new Object[] { "ServiceLookup appId can't be null." });
		} else {
			if (canLookupLocal()) {
				Object bean = DubboBeanManager.getLocalServiceInstance(clazz, appId);
				if (bean != null) {
					return (T) bean;
				}
			}
			String key = clazz.getName() + ":" + appId;
			Object o = appIdInstanceMap.get(key);
			if (o == null) {
				// Unlike the non-split path, this path creates the proxy without first checking
				// that a reference config exists.
				o = ProxyFactory.createProxy(clazz, appId);
				appIdInstanceMap.put(key, o);
			}
			return (T) o;
		}
	}

}
