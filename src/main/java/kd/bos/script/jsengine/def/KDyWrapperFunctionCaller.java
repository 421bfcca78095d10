/*
 * Dispatches script calls on a wrapper class to the reflected Java methods of its bean class. The
 * constructor builds one Callable per method name, plus four special names, and each funnels into
 * doCall. doCall keeps the overloads whose parameter count fits, converts the arguments to Java
 * values, and lets KRuntime.matchMethod choose and invoke one on the bean of the KDyWrapper
 * this-object.
 */
package kd.bos.script.jsengine.def;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.script.jsengine.KRuntime;
import kd.bos.script.jsengine.def.typemap.KJsType;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

class KDyWrapperFunctionCaller {
	private final Class<? extends KDyWrapper> wrapperCls;
	private final Class<?> beanCls;
	private final String className;

	private final Map<String, Callable> functionCallableMap = new HashMap<>();
	private final Map<String, List<Method>> functionMap;

	KDyWrapperFunctionCaller(Class<? extends KDyWrapper> wrapperCls, Class<?> beanCls, Map<String, List<Method>> functionMap) {
		this.wrapperCls = wrapperCls;
		this.beanCls = beanCls;
		this.className = KJsType.getJSTypeName(beanCls);
		this.functionMap = functionMap;

		for (String name : functionMap.keySet()) {
			functionCallableMap.put(name, new Callable() {
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					return doCall(name, cx, scope, thisObj, args);
				}
			});
		}

		// These replace same-named entries, yet doCall checks functionMap first, so a bean method
		// named getClassName still wins.
		String[] spFns = {"constructor", "getClassName", "getNamespace", "getNativeClass"};
		for (String name : spFns) {
			functionCallableMap.put(name, new Callable() {
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					return doCall(name, cx, scope, thisObj, args);
				}
			});
		}
	}

	Callable getCallable(String name) {
		return functionCallableMap.get(name);
	}

	Object call(String name, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Callable c = getCallable(name);
		if (c == null)
			throw new IllegalArgumentException(className + "方法" + name + "不存在, args=" + Arrays.toString(args));
		return c.call(cx, scope, thisObj, args);
	}

	private Object doCall(String name, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		try {
			List<Method> methods = functionMap.get(name);
			if (methods != null) {
				int len = args == null ? 0 : args.length;

				List<Method> findMethodList = new ArrayList<>();
				// Keeps an overload when its parameter count equals the argument count, or when
				// its last parameter is an array and it takes fewer parameters or exactly one
				// more; with three arguments (String, Object[]) stays and (int) goes, and with one
				// argument (String, Object[]) stays as an empty-varargs candidate.
				for (Method m : methods) {
					int plen = m.getParameterTypes().length;
					if (plen == len) {
						findMethodList.add(m);
					} else if (plen > 0 && (plen < len || plen - 1 == len)) {
						if (m.getParameterTypes()[plen - 1].isArray()) {
							findMethodList.add(m);
						}
					}
				}

				// Conversion overwrites the caller's args array in place.
				if (len > 0) {
					int i = 0;
					for (Object arg : args) {
						args[i++] = KJsType.js2java(arg);
					}
				}

				// A plain NativeObject as this is replaced by its prototype so the cast to
				// KDyWrapper can succeed.
				if (thisObj instanceof NativeObject)
					thisObj = ((NativeObject) thisObj).getPrototype();

				if (args != null) {
					int i = 0;
					for (Object arg : args) {
						args[i++] = KJsType.js2java(arg);
					}
				}

				// A this that is not a KDyWrapper fails the cast here, and the catch below wraps
				// that failure too.
				java.util.concurrent.Callable<?> callable = KRuntime.matchMethod(((KDyWrapper) thisObj).beanObj, findMethodList, args, thisObj, cx);
				if (callable == null) {
					throw new IllegalArgumentException(name + "方法参数不匹配：" + Arrays.toString(args));
				}

				return callable.call();
			} else {
				// The special names are reached only when no bean method has that name.
				if ("constructor".equals(name))
					return KConstructor.construct(className, wrapperCls, beanCls, args, cx);

				if ("getClassName".equals(name))
					return ((KDyWrapper) thisObj).getClassName();
				if ("getNamespace".equals(name))
					return ((KDyWrapper) thisObj).getNamespace();
				if ("getNativeClass".equals(name))
					return ((KDyWrapper) thisObj).getNativeClass();

				throw new IllegalArgumentException(className + "未找到匹配的方法" + name + "。");
			}
		} catch (Throwable e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	Map<String, List<Method>> getFunctionMap() {
		return this.functionMap;
	}

}
