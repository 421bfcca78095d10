/*
 * Exposes a user script function both as the engine's native object and as a direct Java call. The
 * static helpers recognise these two methods by reflection; call is matched by its single Object[]
 * parameter, which is how varargs compiles.
 */
package kd.bos.script;

import java.lang.reflect.Method;

/**
 * 脚本函数。
 *
 */
public interface ScriptFunction {

	/**
	 * 获取脚本宿主下的内建可用函数对象
	 * @return 对于JavaScript将可以转换为NativeFunction
	 */
	Object getNativeFunction();

	/**
	 * 直接以JAVA API调用对应的用户脚本函数
	 * @param args 用户脚本函数参数，参数通常可以是一个Map或Array或其它JAVA对象
	 * @return 用户脚本函数返回结果，可以是JAVA对象或脚本宿主内建对象
	 */
	<T> T call(Object... args);

	
	static boolean isCallMethod(Method method) {
		return method.getName().equals("call") &&
			   method.getParameterCount() == 1 &&
			   method.getParameterTypes()[0] == Object[].class;
	}
	
	static boolean isGetNativeFunctionMethod(Method method) {
		return method.getName().equals("getNativeFunction") &&
			   method.getParameterCount() == 0;
	}
}
