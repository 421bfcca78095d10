/*
 * Turns Java values into script-side objects by looking up a per-class constructor lambda, first
 * in the user-registered tables and then in the built-in tables filled by the static block.
 * Classes with no direct entry are reduced to a standard type by getStandardType, and that result
 * is cached in the type map passed in. registUserType adds user wrapper classes to the same shared
 * KDyTypeCache tables that try2KSObject reads. A value whose class matches nothing is returned
 * unchanged.
 */
package kd.bos.script.jsengine.def.typemap;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.def.KDyTypeCache;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

/**
 * 仅用于java到js对象转换，依赖{@link KJsType#java2js}
 * 
 *
 */
public class KSObjectTypeMap {

	/**
	 * Registers one constructor under both the wrapper class and the Java class it wraps, so that
	 * a value of either class is converted to the same script type.
	 */
	static void registUserType(Class<?> ksObjectCls, Class<?> standardCls, String typeName) {

		Map<Class<?>, Class<?>> userStandardTypeMap = KDyTypeCache.getUserStandardTypeMap();
		// The check outside the lock returns quickly for classes already registered; the repeat
		// check inside the lock stops two threads from registering the same class twice.
		if (userStandardTypeMap.containsKey(ksObjectCls))
			return;

		synchronized (userStandardTypeMap) {
			if (userStandardTypeMap.containsKey(ksObjectCls))
				return;

			// The wrapper class is recorded as its own standard type here, before the constructor
			// maps are touched.
			userStandardTypeMap.put(ksObjectCls, standardCls);

			// The namespace is looked up each time an object is built, not once at registration.
			KSObjectConstructor cc = (obj) -> {
				String namespace = KJsType.getJSNameSpace(ksObjectCls);
				return KContext.get().createObject(namespace, typeName, obj);
			};
			Map<Class<?>, KSObjectConstructor> thUserContructorMap = KDyTypeCache.getUserContructorMap();
			thUserContructorMap.put(ksObjectCls, cc);

			// Each wrapped Java class may have only one wrapper; a second wrapper for the same
			// standardCls throws instead of replacing the first.
			if (standardCls != ksObjectCls) {
				if (thUserContructorMap.containsKey(standardCls))

					throw new IllegalArgumentException(ksObjectCls.getName() + "所封装的" + standardCls.getName()
							+ "已被其它类封装，关系非一一对应会导致无法隐式转换。");

				thUserContructorMap.put(standardCls, cc);
			}

		}

	}

	/**
	 * Returns null for null input, and the original value when no constructor is found.
	 */
	static Object try2KSObject(Object value) {
		if (value == null)
			return null;

		Class<?> cls = value.getClass();

		// This first user lookup uses only the exact class, with no standard-type reduction.
		KSObjectConstructor cc = getKSObjectConstructor(cls, KDyTypeCache.getUserContructorMap(),
				KDyTypeCache.getUserStandardTypeMap(), false);

		// A second user lookup is made only for KS object types, and it reduces the class to its
		// standard type.
		if (cc == null && KJsType.isKSObjectType(cls)) {

			KContext.get().require(cls.getName()); // 以防ksobject在脚本对ksobject类型的加载
			cc = getKSObjectConstructor(cls, KDyTypeCache.getUserContructorMap(), KDyTypeCache.getUserStandardTypeMap(),
					true);
		}

		// java内置类型的上下文对象放最后查找，无法与用户注入类型名字冲突
		if (cc == null) {

			// Built-in lookup; for example, an ArrayList has no exact entry, getStandardType maps
			// it to List.class, and the List constructor creates a script ArrayList.
			cc = getKSObjectConstructor(cls, KDyTypeCache.getInnerContructorMap(),
					KDyTypeCache.getInnerStandardTypeMap(), true);
		}

		return cc == null ? value : cc.createKSObject(value);
	}

	/**
	 * With useStandard false only the exact class is tried; otherwise a miss falls back to the
	 * entry for the class's standard type.
	 */
	private static KSObjectConstructor getKSObjectConstructor(Class<?> cls,
			Map<Class<?>, KSObjectConstructor> contructorMap, Map<Class<?>, Class<?>> typeMap, boolean useStandard) {
		KSObjectConstructor cc = contructorMap.get(cls);
		if (cc == null && useStandard) {
			Class<?> standardCls = getStandardType(cls, typeMap);
			cc = contructorMap.get(standardCls);
		}
		return cc;
	}

	/**
	 * Every array other than byte[] is reduced to this key, including primitive arrays such as
	 * int[], because getStandardType checks isArray.
	 */
	private static final Class<?> array_cls = Object[].class;
	private static final Class<?> array_buffer_cls = byte[].class;
	static {
		Map<Class<?>, KSObjectConstructor> innerContructorMap = KDyTypeCache.getInnerContructorMap();

		// Uses reflective Array access so primitive arrays also work; each element is converted
		// through KJsType.java2js, with the new array passed as its parent.
		innerContructorMap.put(array_cls, (obj) -> {
			int len = java.lang.reflect.Array.getLength(obj);
			NativeArray array = (NativeArray) KContext.get().createObject("", JSEngineInnerType.Array.name(), len);
			for (int i = 0; i < len; i++)
				array.put(i, array, KJsType.java2js(Array.get(obj, i), array));
			return array;
		});
		// A byte[] becomes an ArrayBuffer only when the language version is ES6 or later; below
		// that the byte[] itself is returned, so try2KSObject yields the original value.
		innerContructorMap.put(array_buffer_cls, (obj) -> {
			KContext ctx = KContext.get();
			if (ctx.getLanguageVersion() >= Context.VERSION_ES6) {
				byte[] bs = (byte[]) obj;
				NativeArrayBuffer nbuf = (NativeArrayBuffer) ctx.createObject("",
						JSEngineInnerType.ArrayBuffer.name(), bs.length);
				// Copies the whole array into the buffer's backing storage, which was created with
				// the same length.
				System.arraycopy(bs, 0, nbuf.getBuffer(), 0, bs.length);
				return nbuf;
			}
			return obj;
		});

		innerContructorMap.put(BigDecimal.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.BigDecimal.name(), obj)));
		// One lambda is shared by the primitive and boxed boolean classes; neither is in the
		// getStandardType chain, so both resolve to themselves.
		KSObjectConstructor c_boolean = obj -> KContext.get().createObject("", JSEngineInnerType.Boolean.name(), obj);
		innerContructorMap.put(boolean.class, c_boolean);
		innerContructorMap.put(Boolean.class, c_boolean);

		// Creates an empty script Date, then calls its setTime with the epoch milliseconds, so the
		// date keeps the exact instant.
		innerContructorMap.put(Date.class, obj -> {
			KContext ctx = KContext.get();
			Scriptable jsObj = ctx.createObject("", JSEngineInnerType.Date.name());
			Function ctor = (Function) ScriptableObject.getProperty(jsObj, "setTime");
			ctor.call(ctx, jsObj, jsObj, new Object[] { ((Date) obj).getTime() });
			return jsObj;
		});
		innerContructorMap.put(Number.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.Number.name(), obj)));
		innerContructorMap.put(String.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.String.name(), obj)));

		innerContructorMap.put(Iterator.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.Iterator.name(), obj)));
		innerContructorMap.put(ListIterator.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.ListIterator.name(), obj)));

		innerContructorMap.put(Collection.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.Collection.name(), obj)));
		innerContructorMap.put(List.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.ArrayList.name(), obj)));
		innerContructorMap.put(LinkedList.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.LinkedList.name(), obj)));

		innerContructorMap.put(Set.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.HashSet.name(), obj)));
		innerContructorMap.put(TreeSet.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.TreeSet.name(), obj)));

		innerContructorMap.put(Map.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.HashMap.name(), obj)));
		innerContructorMap.put(TreeMap.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.TreeMap.name(), obj)));
		innerContructorMap.put(Map.Entry.class,
				(obj -> KContext.get().createObject("", JSEngineInnerType.MapEntry.name(), obj)));

	}

	/**
	 * Takes the Java value and returns the script object that stands in for it.
	 */
	public interface KSObjectConstructor {
		Object createKSObject(Object obj);
	}

	/**
	 * Double-checked cache: a miss is computed under the map's lock and stored, so each class is
	 * classified once per map.
	 */
	private static Class<?> getStandardType(Class<?> cls, Map<Class<?>, Class<?>> typeMap) {

		Class<?> standardType = typeMap.get(cls);
		if (standardType == null) {
			synchronized (typeMap) {

				standardType = typeMap.get(cls);
				if (standardType == null) {

					// Order matters: subtypes are tested before their supertypes (BigDecimal
					// before Number, TreeMap before Map, TreeSet before Set, LinkedList before
					// List, ListIterator before Iterator). NativeArray is tested before all
					// collection interfaces so it is not wrapped as a List; it is already a script
					// array and maps to itself, so it passes through unchanged.
					if (NativeArray.class.isAssignableFrom(cls))
						standardType = cls;
					else if (BigDecimal.class.isAssignableFrom(cls))
						standardType = BigDecimal.class;
					else if (Number.class.isAssignableFrom(cls))
						standardType = Number.class;
					else if (Date.class.isAssignableFrom(cls))
						standardType = Date.class;

					else if (TreeMap.class.isAssignableFrom(cls))
						standardType = TreeMap.class;
					else if (Map.class.isAssignableFrom(cls))
						standardType = Map.class;

					else if (TreeSet.class.isAssignableFrom(cls))
						standardType = TreeSet.class;
					else if (Set.class.isAssignableFrom(cls))
						standardType = Set.class;
					else if (LinkedList.class.isAssignableFrom(cls))
						standardType = LinkedList.class;
					else if (List.class.isAssignableFrom(cls))
						standardType = List.class;
					else if (Collection.class.isAssignableFrom(cls))
						standardType = Collection.class;
					else if (ListIterator.class.isAssignableFrom(cls))
						standardType = ListIterator.class;
					else if (Iterator.class.isAssignableFrom(cls))
						standardType = Iterator.class;

					else if (Map.Entry.class.isAssignableFrom(cls))
						standardType = Map.Entry.class;

					else if (cls.isArray())
						if (cls == array_buffer_cls)
							standardType = array_buffer_cls;
						else
							standardType = array_cls;
					else
						standardType = cls;

					// Classes outside every branch map to themselves, so the constructor lookup
					// then hits only if that exact class has an entry.
					typeMap.put(cls, standardType);

				}
			}
		}
		return standardType;
	}

}
