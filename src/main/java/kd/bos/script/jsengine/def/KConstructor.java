/*
 * Creates the Java bean behind a script constructor call and wraps it in a KDyWrapper. The shape
 * of the arguments picks the path. No arguments uses the no-arg constructor. A single NativeObject
 * is converted for the first one-parameter constructor that accepts it, and its properties are
 * then copied onto the wrapper. An already-created tag, or a bean of exactly this class, is
 * reused. Anything else goes through KRuntime.matchConstructor.
 */
package kd.bos.script.jsengine.def;

import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;

import kd.bos.script.jsengine.KRuntime;
import kd.bos.script.jsengine.def.typemap.KJsType;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

class KConstructor {

	/**
	 * 实例化js对象
	 */
	static KDyWrapper construct(String jsType, Class<? extends KDyWrapper> dyWrapperSubCls,
			Class<?> beanCls, Object[] args, Context cx) throws Exception {
		Object beanObj = null;
		NativeObject option = null;
		if (args == null || args.length == 0) {
			beanObj = beanCls.newInstance();
		} else if (args.length == 1 && args[0] instanceof NativeObject) {
			option = (NativeObject) args[0];
			for (Constructor<?> cc : beanCls.getConstructors()) {
				if (cc.getParameterCount() == 1) {
					Object js;
					try {
						js = KJsType.js2java(option, cc.getParameterTypes()[0]);
					} catch (Exception e) {
						// A failed conversion just tries the next one-parameter constructor; if
						// none fits, the no-arg constructor is used below.
						continue;
					}
					beanObj = cc.newInstance(js);
					break;
				}
			} 
			if (beanObj == null)
				beanObj = beanCls.newInstance(); 
		} else if (args.length == 2 && args[0] == KDyWrapper.ALREADY_CREATED_TAG
				&& args[1].getClass() == beanCls) {
			beanObj = args[1];
		} else if (args.length == 1 && args[0] != null && beanCls == args[0].getClass()) {
			beanObj = args[0]; //如果类型相同，直接返回 
		} else {
			Callable<?> callable = KRuntime.matchConstructor(beanCls, args, cx);
			if (callable == null) {
				throw new IllegalArgumentException(jsType + "未找到匹配的构造方法。");
			}
			beanObj = callable.call();
		}
		KDyWrapper jsObj = KDyWrapper.createJavaDyWrapper(
				dyWrapperSubCls, beanObj, beanCls);
		if (option != null) {
			for (Object key : option.getAllIds()) {
				if (key instanceof String) {
					String name = (String)key;
					jsObj.put(name, jsObj, option.get(name, option));
				}
			}
			// The option object now inherits from the wrapper, so names it lacks are looked up on
			// the bean wrapper.
			option.setPrototype(jsObj);
		}
		// "super" gives scripts the raw Java bean behind the wrapper.
		jsObj.put("super", jsObj, beanObj);
		return jsObj;
	}
}
