/*
 * Lets scripts call the superclass version of a method on a Java object stored under the script
 * property "super". A name such as super_foo yields a Callable that, when invoked, picks a
 * matching overload among the superclass's public methods. It runs that overload with special
 * invocation, so overrides in the object's own class are bypassed.
 */
package kd.bos.script.jsengine;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class KSuper {
	public static final String js_super = "super";
	public static final int js_super_length = js_super.length();
	public static final String java_super_prefix = js_super + "_";

	public static Object getSupper(Scriptable thisObj){
		return thisObj.get(js_super, thisObj);
	}
	
	public static Callable getSupperFunction(String func, Scriptable thisObj, Scriptable scope, Context cx) {
		// Strips the six-character prefix, so super_toString targets toString, and names shorter
		// than the prefix throw here.
		final String method = func.substring(java_super_prefix.length());
		Callable f = new Callable(){
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable funcThisObj, Object[] args) {
				// The Java object is read from thisObj on each call, not when the Callable is
				// made.
				Object javaObj = getSupper(thisObj);
				try {
					return callSuperMethod(method, args, javaObj, scope, cx);
				} catch ( Throwable e) {
					throw new RuntimeException(e);
				}
			}
		};
		return f;
	}
	
	private static Object callSuperMethod(String methodName, Object[] args, Object obj, Scriptable scope, Context cx) throws Throwable{
		List<Method> methods = new ArrayList<>();
		for (Method m : obj.getClass().getSuperclass().getMethods()) {
			if (methodName.equals(m.getName())) {
				methods.add(m);
			}
		}
		// KRuntime.matchMethodInfo gets the script arguments and chooses among the same-named
		// methods.
		KRuntime.MethodInfo mi = KRuntime.matchMethodInfo(obj, methods, args, scope, cx);
		if (mi != null) {// 找到相应的方法
			Method method = mi.getMethod();
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			// 放开lookup的访问限制,以便调用父类方法
			Field f = MethodHandles.Lookup.class.getDeclaredField("allowedModes");
			f.setAccessible(true);
			// Widens the lookup's access modes through reflection so findSpecial may bind a
			// superclass method with the object's class as caller.
			f.set(lookup, 0xFFFFFFFF);
			MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
			// findSpecial gives invokespecial semantics, so the superclass body runs even when
			// obj's class overrides it.
			MethodHandle h = lookup.findSpecial(obj.getClass().getSuperclass(), methodName, type, obj.getClass());
			return mi.toCallable(h, method.getParameterTypes()).call();
		} else {
			throw new RuntimeException(obj.getClass().getSuperclass() + "不存在方法："+methodName);
		}
	}

}
