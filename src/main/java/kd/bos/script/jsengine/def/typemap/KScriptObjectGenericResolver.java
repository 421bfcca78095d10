/*
 * Finds the class that a ScriptWrapper implementation supplies as its type argument, following the
 * superclass chain when the interface is implemented higher up. A type variable is resolved to its
 * single bound and then, where possible, to the concrete argument a subclass passes to it. Results
 * are cached per class in a shared KDyTypeCache map.
 */
package kd.bos.script.jsengine.def.typemap;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Map;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.script.jsengine.def.KDyTypeCache;

/**
 * 处理ScriptWrapper浅注解，包括父类透传解析
 *
 */
class KScriptObjectGenericResolver {

	/**
	 * The first result for a class is cached, including defaultCls, so later calls return that
	 * value whatever default they pass.
	 */
	public static Class<?> getScriptWrapperGT(Class<?> cls, Class<?> defaultCls) {
		Map<Class<?>, Class<?>> cache = KDyTypeCache.getScriptObjectGenericMap();
		Class<?> gtType = cache.get(cls);
		if (gtType == null) {
			synchronized (cache) {
				gtType = cache.get(cls);
				if (gtType == null) {
					TypeInfo ti = getScriptWrapperGTInfo(cls);

					gtType = ti == null ? defaultCls : ti.type;
					cache.put(cls, gtType);
				}
			}
		}
		return gtType;
	}

	/**
	 * Returns null when no class in the chain directly implements ScriptWrapper.
	 */
	private static TypeInfo getScriptWrapperGTInfo(Class<?> cls) {
		if (cls == null)
			return null;

		// Only interfaces listed directly on this class are checked; otherwise the search moves to
		// the superclass.
		boolean atThisCls = false; // 兼容多级
		for (Class<?> icls : cls.getInterfaces()) {
			if (icls == ScriptWrapper.class) {
				atThisCls = true;
				break;
			}
		}

		if (atThisCls) {
			for (Type gt : cls.getGenericInterfaces()) {
				if (gt instanceof ParameterizedType) {
					ParameterizedType pt = (ParameterizedType) gt;
					if (pt.getRawType() == ScriptWrapper.class) {
						Type[] gts = pt.getActualTypeArguments();
						// A raw ScriptWrapper with no type argument gives null, so the caller
						// falls back to its default.
						if (gts.length == 0) {
							return null;
						} else {
							return tryGetTypeInfo(cls, gts[0]);
						}
					}
				}
			}
			return null;
		} else {

			TypeInfo ti = getScriptWrapperGTInfo(cls.getSuperclass());
			if (ti != null) {
				// An index of -1 means a concrete class was already found above, so subclasses
				// cannot narrow it.
				if (ti.gtIndex == -1)
					return ti; // 插件类型锁定为顶级父类范型
				// For example, A<T extends Foo> implements ScriptWrapper<T> gives (Foo, 0); B
				// extends A<Bar> then reads argument 0 and gives (Bar, -1).
				Type type = cls.getGenericSuperclass();
				if (type instanceof ParameterizedType) {
					ParameterizedType pt = (ParameterizedType) type;
					Type find = pt.getActualTypeArguments()[ti.gtIndex];
					TypeInfo sti = tryGetTypeInfo(cls, find);
					if (sti != null)
						return sti;
				}
				return ti; // 非gt继承
			}
			return null;
		}
	}

	/**
	 * A type variable yields its bound together with its position among the class's type
	 * parameters; any other type yields its raw class with index -1.
	 */
	private static TypeInfo tryGetTypeInfo(Class<?> cls, Type find) {
		if (find instanceof TypeVariable) {
			String typeName = ((TypeVariable) find).getTypeName();
			int i = 0;
			for (TypeVariable<?> tv : cls.getTypeParameters()) {
				if (tv.getName().equals(typeName)) {

					// A variable declared with several bounds cannot be reduced to one class, so
					// it is rejected.
					if (tv.getBounds().length > 1)
						throw new KRuntimeException(cls.getName() + "中应明确" + ScriptWrapper.class.getName()
								+ "的泛型类型，不能有多个supper。");

					Type findGT = tv.getBounds()[0];
					if (findGT instanceof ParameterizedType) {
						findGT = ((ParameterizedType) findGT).getRawType();
					}
					return new TypeInfo((Class<?>) findGT, i);
				}
				i++;
			}
			return null;
		} else {
			if (find instanceof ParameterizedType) {
				find = ((ParameterizedType) find).getRawType();
			}
			return new TypeInfo((Class<?>) find, -1);
		}
	}

	/**
	 * 返回type时，gt可能出现在超类其它位置。
	 *
	 */
	static class TypeInfo {
		/**
		 * The resolved class: a concrete type argument, or a type variable's bound.
		 */
		Class<?> type;
		/**
		 * Position of the type variable among the class's type parameters, or -1 when type is
		 * already concrete.
		 */
		int gtIndex;

		TypeInfo(Class<?> type, int gtIndex) {
			this.type = type;
			this.gtIndex = gtIndex;
		}
	}
}
