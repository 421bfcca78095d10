/*
 * Holds the lookup tables for generated wrapper types. Six maps are static and shared by all
 * scripts: Java class to generated type, generated type to id map and to function caller, and
 * built-in constructors, standard types and generic types. KDyDefine writes the first three while
 * holding its lock on the class map. The four remaining getters look up per-request sets and maps
 * in KContextEnv on every call, so exported types and user types stay tied to the current context.
 */
package kd.bos.script.jsengine.def;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.script.jsengine.def.typemap.KSObjectTypeMap;
import kd.bos.script.jsengine.mate.KContextEnv;

import org.mozilla.javascript.Scriptable;

/**
 * 维护平台提供的 KDyWrapper 对应的缓存--运行时不变数据
 *
 * 动态类型，base为KDyWrapper
 */
public class KDyTypeCache {
	
	/**
	 * key:JavaType<br>
	 * value:与JavaType对应的生成的Js类
	 */
	private static Map<Class<?>, Class<Scriptable>> dyClsMap = new HashMap<Class<?>, Class<Scriptable>>();
	/**
	 * key:生成的Js类<br>
	 * value:该Js类包含的所有functionName,functionId的名称-id映射对
	 */
	private static Map<Class<?>, PrototypeIdMap> dyClsIdMap = new HashMap<Class<?>, PrototypeIdMap>();
	/**
	 * key:生成的Js类<br>
	 * value:该Js类对应的函数调用器，汇总了所有可导出函数的实现
	 */
	private static Map<Class<?>, KDyWrapperFunctionCaller> dyClsFunctionCallerMap = new HashMap<Class<?>, KDyWrapperFunctionCaller>();
	
	
	/**
	 * 缓存平台内置构造函数
	 */
	private static Map<Class<?>, KSObjectTypeMap.KSObjectConstructor> innerContructorMap = new HashMap<Class<?>, KSObjectTypeMap.KSObjectConstructor>();
	/**
	 * 缓存平台内置定义类型
	 */
	private static Map<Class<?>, Class<?>> innerStandardTypeMap = new HashMap<Class<?>, Class<?>>();
	
	/**
	 * 缓存平台内类对应的泛型
	 */
	private static Map<Class<?>, Class<?>> scriptObjectGenericMap = new HashMap<Class<?>, Class<?>>();
	
	
	/**
	 * Returns the live shared map, not a copy; callers modify it directly.
	 */
	public static Map<Class<?>, Class<Scriptable>> getDyClsMap() {
		return dyClsMap;
	}


	public static Map<Class<?>, PrototypeIdMap> getDyClsIdMap() {
		return dyClsIdMap;
	}


	public static Map<Class<?>, KDyWrapperFunctionCaller> getDyClsFunctionCallerMap() {
		return dyClsFunctionCallerMap;
	}


	public static Map<Class<?>, KSObjectTypeMap.KSObjectConstructor> getInnerContructorMap() {
		return innerContructorMap;
	}


	public static Map<Class<?>, Class<?>> getInnerStandardTypeMap() {
		return innerStandardTypeMap;
	}


	public static Map<Class<?>, Class<?>> getScriptObjectGenericMap() {
		return scriptObjectGenericMap;
	}


	/**
	 * Looked up from the current context on every call rather than cached in a field.
	 */
	public static Set<Class<?>> getDefinedSet() {
		//每请求一份，从动态变量获取
		return KContextEnv.getContextEnv().getDefinedSet();
	}


	public static Set<Class<Scriptable>> getExportedDyClsSet() {
		//每请求一份，从动态变量获取
		return KContextEnv.getContextEnv().getExportedDyClsSet();
	}


	public static Map<Class<?>, KSObjectTypeMap.KSObjectConstructor> getUserContructorMap() {
		//每请求一份，从动态变量获取
		return KContextEnv.getContextEnv().getUserContructorMap();
	}


	public static Map<Class<?>, Class<?>> getUserStandardTypeMap() {
		//每请求一份，从动态变量获取
		return KContextEnv.getContextEnv().getUserStandardTypeMap();
	}

	
}
