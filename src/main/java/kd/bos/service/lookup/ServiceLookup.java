package kd.bos.service.lookup;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.config.client.RuntimeGlobalProperties;

/**
 * <h1> 远程服务获取相关配置（AppId和实体服务类）
 * 
 */
public abstract class ServiceLookup{
	/*
	 * 时间格式化 形如：yyyy-MM-dd HH:mm:ss
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/*
	 * 动态Dubbo配置信息的抽象类
	 */
	private static ServiceLookup impl;
	/*
	 * Dubbo开始启动的时间戳，用于启动中的错误提示
	 */
	private static long startTimesnap = -1;
	/*
	 * Dubbo是否正在启动
	 */
	private static boolean isDubboStarting = false;

	/**
	 * <h1> 模板类(用于服务的具体实现)
	 * @param id
	 * @return 返回具体服务对象
	 */
	protected abstract <T> T lookupImpl(String id);

	/**
	 * <h1> 模板类(用于服务的具体实现)
	 * @param clazz 远程服务对应的实体接口类
	 * @return 返回具体服务对象
	 */
	protected abstract <T> T lookupImpl(Class<T> clazz);

	/**
	 * <h1> 模板类(用于服务的具体实现)
	 * @param clazz 远程服务对应的实体接口类
	 * @param appId 提供服务的appId
	 * @return 返回具体服务对象
	 */
	protected abstract <T> T lookupImpl(Class<T> clazz, String appId);

	/**
	 * <h1> 设置动态服务配置
	 * @param lookup
	 */
	public static void setImpl(ServiceLookup lookup) {
		impl = lookup;
	}

	/**
	 * <h1>  Dubbo启动结束
	 */
	public static void endStartDubbo() {
		isDubboStarting = false;
	}

	/**
	 * <h1>  Dubbo开始启动
	 * @param timesnap 开始启动的时间戳
	 */
	public static void beginStartDubbo(long timesnap) {
		startTimesnap = timesnap;
		isDubboStarting = true;
	}

	/**
	 * <h1>获取服务（不支持）
	 * @param id 提供服务的appId
	 * @return 总是抛出UnsupportedOperationException
	 */
	public static <T> T lookup(String id) {
		throw new UnsupportedOperationException("Not supported. use lookup(class,appId) instead.");
	}

	/**
	 * <h1>获取服务 
	 * 路由到bos系统服务   需要获取的实体服务类
	 */
	public static <T> T lookup(Class<T> clazz) {
		// Lookups by class alone are routed to the "bos" appId.
		return lookup(clazz, "bos");
	}

	/**
	 *  <h1>  获取服务
	 * lookup可通用获取服务对应的类处理
	 * @param clazz  需要获取的实体服务类
	 * @param appId	提供服务的appId
	 * @return
	 */
	public static <T> T lookup(Class<T> clazz, String appId) {
		// With no implementation set, the outcome depends on whether beginStartDubbo was called
		// without a later endStartDubbo. Both cases throw Error, not an exception.
		if (impl == null) {
			if (isDubboStarting) {

				throw new Error("dubbo service is starting , start at: "
						+ sdf.format(new Date(startTimesnap)));

			} else {
			
				throw new Error("ServiceLookup not implemented .");
			}
		}
		T t = impl.lookupImpl(clazz,appId);
		// A null from the implementation becomes an exception here, so callers never receive null.
		if(t == null){
			throw new RuntimeException("Mservice consumer by class '"+clazz+"' and appId '"+appId+"' not found.");
		}
		return t;
	}

	// customAppIds配置串 -> 解析后的appId集合
	private static Map<String, Set<String>> clusterAppIds = new ConcurrentHashMap<>(1);
	private static Set<String> systemAppIds = new HashSet<>();

	/**
	 * <h1> app服务放入系统集合中
	 * @param appIds 需加入系统服务的集合
	 */
	public static void addSystemAppId(String... appIds) {
		for (String id : appIds) {
			systemAppIds.add(id);
		}
	}

	/**
	 * <h1>  获取系统服务appId
	 * @return 返回系统服务集合
	 */
	public static Set<String> getSystemAppIds() {
		return Collections.unmodifiableSet(systemAppIds);
	}

	/**
	 * <h1> 获取AppId(核心)
	 * @param appId:需要获取AppId的标识
	 * @return AppId(应用提供的服务)
	 */
	public static String getServiceAppId(String appId){
		//系统appId直接返回
		if(systemAppIds.contains(appId)){
			// System appIds skip the customAppIds check and are returned unchanged.
			return appId;
		}
		//先从系统属性读取customAppIds
		String strAppIds = System.getProperty("customAppIds");
		// A system property takes precedence over the global configuration.
		if(strAppIds == null){
			//再从全局配置信息读取
			strAppIds = RuntimeGlobalProperties.get("customAppIds");
		}
		if(strAppIds != null){
			// Parsed sets are cached per exact configuration string. A changed value is parsed
			// anew, and the old entry stays in the map.
			Set<String> appIds = clusterAppIds.get(strAppIds);
			if(appIds == null){
				// Entries are split on commas only and not trimmed, so "a, b" yields " b", which
				// does not match "b".
				String[] arrayAppids = strAppIds.split(",");
				appIds = new HashSet<>(arrayAppids.length);
				for(String id : arrayAppids){
					appIds.add(id);
				}
				clusterAppIds.put(strAppIds, appIds);
			}
			if(appIds.contains(appId)){
				//appId已在customAppIds中配置
				return appId;
			}
		}
		// Any appId that is neither a system appId nor listed in customAppIds resolves to
		// "custom". This includes the case where customAppIds is unset.
		return "custom";
	}

}
