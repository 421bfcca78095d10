/*
 * Byte Buddy delegation target: an intercepted method call on a KDyWrapper subclass is reinvoked
 * reflectively, with the same arguments, on that wrapper's bean object, and reflection exceptions
 * propagate to the caller.
 */
package kd.bos.script.jsengine.def;

import java.lang.reflect.Method;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.This;

public class KDyWrapperIntercept {
	@RuntimeType
	public static Object intercept(@This Object obj, @Origin Method m, @AllArguments Object[] args) throws Exception {
		KDyWrapper wrapper = (KDyWrapper) obj;
		return m.invoke(wrapper.beanObj, args);
	}
}
