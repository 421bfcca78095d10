/*
 * Moves values between scripts and Java in both directions and reports script type metadata.
 * js2java maps Rhino's undefined and null markers to null, flattens strings, turns functions into
 * ScriptFunction proxies and unwraps wrappers, then hands other script objects to
 * JSPrimitiveTypeMap; its typed overload then coerces to a wanted class. java2js and
 * wrapAsJavaObject go the other way, trying an @KSWrapper class or KSObjectTypeMap before Rhino's
 * own wrapping; in safe mode wrapAsJavaObject rejects most classes that lack @KSObject. The name,
 * namespace and standard-type helpers first swap a direct KDyWrapper subclass for its native
 * class, which means creating an instance of it.
 */
package kd.bos.script.jsengine.def.typemap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.script.ScriptClassInfo;
import kd.bos.script.ScriptException;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.script.annotations.KSWrapper;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.KRuntime;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.script.jsengine.debug.KKeys;
import kd.bos.script.jsengine.def.KDyTypeCache;
import kd.bos.script.jsengine.def.KDyWrapper;
import kd.bos.script.jsengine.def.KDyWrapperInfo;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.Wrapper;

/**
 * js类型和java类型转换
 *
 */
public final class KJsType {
	
	/**
	 * Both helpers may call newInstance on a class whose direct superclass is KDyWrapper, so such
	 * a class needs an accessible no-argument constructor.
	 */
	public static void registUserType(Class<?> ksObjectCls) {
		KSObjectTypeMap.registUserType(ksObjectCls, getJavaStandardType(ksObjectCls), getJSTypeName(ksObjectCls));
	}
	
	public static Object js2java(Object value, Class<?> desiredType ) {
		value = js2java(value);
		// Coercion is skipped for null, for no desired type, and when the class already matches
		// exactly.
		if (value != null && desiredType != null && value.getClass() != desiredType) {
			if (desiredType.isEnum()) {
				try {
					// The value is passed to the enum's valueOf(String), e.g. "RED" gives
					// Color.RED; a non-string value or an unknown name fails and is rethrown
					// naming the enum type.
					Method method = desiredType.getMethod("valueOf", String.class);
					return method.invoke(null, value);
				} catch (Exception e) {
					throw new RuntimeException("字符串转换枚举类型：" + desiredType.getName() + "失败:"+e.getMessage(), e);
				} 
			} else if (!desiredType.isAssignableFrom(value.getClass())) {
				// Rhino's own conversion handles types the value cannot be assigned to, for
				// instance a Double for an Integer parameter.
				value = Context.jsToJava(value, desiredType);
			}	
		}
		return value;
	}
	
	
	/**
	 * Order matters: functions are Scriptable too, so they must be caught before the last branch,
	 * and ScriptWrapper is tested ahead of Rhino's Wrapper so its own unwrap is used. Plain Java
	 * values such as an Integer pass through untouched.
	 */
	public static Object js2java(Object value){
		if (value == null || value == Undefined.instance || value == UniqueTag.NOT_FOUND || value == UniqueTag.NULL_VALUE) {
			return null;
		} else if (value instanceof ConsString) { //javascript字符串
			return value.toString();
		} else if (value instanceof Function) {
			return convert2ScriptFunction((Function)value);
		} else if (value instanceof ScriptWrapper) {
			return ((ScriptWrapper)value).unwrap();
		} else if (value instanceof Wrapper) {
			return ((Wrapper)value).unwrap();
		} else if (value instanceof Scriptable){ //js基础类型
			Scriptable jsObj = (Scriptable)value;
			return JSPrimitiveTypeMap.try2JavaObject(jsObj);
		}
		return value;
	}

	/**
	 * java对象转换为js对象
	 * @param value java对象
	 * @param scope 转换时使用的作用域
	 * @return js对象，value为null时返回null
	 */
	public static Object java2js(Object value, Scriptable scope) {
		if (value == null) {
			return null;
		} else if (value instanceof Scriptable) {
			return (Scriptable)value;
		} else if (value instanceof Boolean) {
			// A JS boolean: a Boolean object would be true in every condition, false included
			return value;
		}
		
		// The annotation is read from the runtime class, not a declared type.
		Class<?> cls = value.getClass();
		KSWrapper wrapper = cls.getAnnotation(KSWrapper.class);
		if (wrapper != null) {
			value = createJSWrapper(wrapper, value);
		} else {
			Object cvalue = KSObjectTypeMap.try2KSObject(value);
			// A changed reference means KSObjectTypeMap produced a script object; an unchanged one
			// falls through to Rhino's default wrapping.
			if (cvalue != value) {
				return (Scriptable)cvalue;
			}
		}
		
		// At this point value is either the @KSWrapper object built above or the original Java
		// object.
		return Context.toObject(value, scope);
	}
	
	private static Object createJSWrapper(KSWrapper wrapper, Object javaObj) {
		try {
			// Picks the first public one-argument constructor that accepts the object's class;
			// getConstructors has no set order, so if several match, which one wins is not fixed.
			// The exception thrown on no match is inside the try, so it is wrapped too.
			Class<?> jsObjClass = Class.forName(wrapper.className());
			for (Constructor<?> constructor : jsObjClass.getConstructors()) {
				if (constructor.getParameterTypes().length == 1 && constructor.getParameterTypes()[0].isAssignableFrom(javaObj.getClass())) {
					return constructor.newInstance(javaObj);
				}
			}
			throw new RuntimeException(wrapper.className() + "无参数类型 为：" + javaObj.getClass().getName() + "的构造函数");
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}
	
	/**
	 * value is dereferenced below, so a null value ends in NullPointerException; staticType is not
	 * read.
	 */
	public static Scriptable wrapAsJavaObject(Object value, Scriptable scope, Class<?> staticType) {
		if (value instanceof Scriptable) {
			return (Scriptable)value;
		}
		//如果是KSObject被不小心漏掉了
		KSObject dt = value.getClass().getAnnotation(KSObject.class);
		if (dt != null){
			try {
				return (Scriptable)KDyWrapper.createJsDyWrapper(value);
			} catch (Exception e) {
				throw new KRuntimeException("Auto wrap " + value + " error: "+ e.getMessage());
			}
		}
		
		//如果是StringBuilder一类的
		Object cvalue = KSObjectTypeMap.try2KSObject(value);
		if (cvalue != value) {
			return (Scriptable)cvalue;
		}
		
		// Reached only when neither the @KSObject path nor KSObjectTypeMap converted the value.
		if (!allowedNoneKSObjectJavaCls(value.getClass())) {
			throw new KRuntimeException("[Safe Model] Not supported none KSObject @type=" + value.getClass().getName() + ": "+value);
		}
		
		return new NativeJavaObject(scope, value, null);
	}
	
	/**
	 * 在安全模式下，开放的异常和其他
	 * @param cls
	 * @return
	 */
	private static boolean allowedNoneKSObjectJavaCls(Class<?> cls) {
		// Outside safe mode every class is allowed. In safe mode only the two exception classes
		// match, by exact class, so their subclasses do not. Classes under the Rhino package or
		// the JDK proxy package also pass, which covers the proxies made by
		// convert2ScriptFunction.
		if (KContext.get().isSafeModel()) {
			if (cls == ScriptException.class 
					|| cls == KRuntimeException.class 
					|| cls.getName().startsWith("org.mozilla.javascript.")
					|| cls.getName().startsWith("com.sun.proxy.")
					) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}


	public static Scriptable java2jsClass(Scriptable scope, Class<?> javaClass) {
		// Wraps the class itself, giving scripts Rhino's access to its constructors and static
		// members.
		return new NativeJavaClass(scope, javaClass);
		
	}
	private static ScriptFunction convert2ScriptFunction(final Function func) {
		if (func instanceof ScriptFunction) {
			return (ScriptFunction)func;
		}
		// The proxy implements ScriptFunction plus only the interfaces declared directly on the
		// function's class, not those inherited from its superclasses.
		List<Class<?>> interfaces = new ArrayList<>();
		interfaces.add(ScriptFunction.class);
		interfaces.addAll(Arrays.asList(func.getClass().getInterfaces()));
		return (ScriptFunction)Proxy.newProxyInstance(
				func.getClass().getClassLoader(), interfaces.toArray(new Class[interfaces.size()]), new InvocationHandler() {
					
					@Override
					public Object invoke(Object proxy, Method method, Object[] args)
							throws Throwable {
						if (ScriptFunction.isCallMethod(method)) {
							// The proxy takes its first argument as the whole argument array; the
							// function runs in the current KContext, with its parent scope as
							// scope and itself as this.
							return func.call(KContext.get(), func.getParentScope(), func, args==null?null:(Object[])args[0]);
						} else if (ScriptFunction.isGetNativeFunctionMethod(method)) {
							return func;
						}
						// Every other method is forwarded reflectively to the wrapped Rhino
						// function.
						return method.invoke(func, args);
					}
				});
	}

	//------------------------------------------------------------------------------
	public static boolean  isJsReservedClassName(String jsClassName) {
		return jsReservedClassNameSet.contains(jsClassName);
	}
	
	/**
	 * Filled once at class load from the KKeys list; the HashSet gives constant-time lookups.
	 */
	private static Set<String> jsReservedClassNameSet = new HashSet<>(KKeys.js_reserved_class_names);
	//---------------------------------------------------------------------------------------
	public static boolean isKSObjectType(Class<?> ksObjectCls) {
		return ksObjectCls.getAnnotation(KSObject.class)!=null;
	}
	public static boolean isKSObjectMethod(Method m) {
		return m.getAnnotation(KSMethod.class)!=null;
	}
	
	public static String getJSTypeName(Class<?>  ksObjectCls) {
		// Only a direct KDyWrapper subclass is resolved; a deeper subclass is read as it stands.
		if (ksObjectCls.getSuperclass() == KDyWrapper.class) {
			try {
				ksObjectCls = ((KDyWrapper)ksObjectCls.newInstance()).getNativeClass();
			} catch (Exception e) {
				throw new KRuntimeException(e);
			} 
		}	
		KSObject dt = ksObjectCls.getAnnotation(KSObject.class);
		// A blank annotation name falls back to the simple class name, e.g. name " " on class Foo
		// gives "Foo".
		if (dt != null && dt.name().trim().length()>0) {
			return dt.name().trim();
		} else {
			return ksObjectCls.getSimpleName();
		}
	}
	
	public static String getJSNameSpace(Class<?>   ksObjectCls) {
		if (ksObjectCls.getSuperclass() == KDyWrapper.class) {
			try {
				ksObjectCls = ((KDyWrapper)ksObjectCls.newInstance()).getNativeClass();
			} catch (Exception e) {
				throw new KRuntimeException(e);
			} 
		}	
		KSObject dt = ksObjectCls.getAnnotation(KSObject.class);
		if (dt != null) {
			// An annotated class yields its trimmed namespace even when that is empty; an
			// unannotated one uses its package name, or "" when getPackage returns null.
			return dt.namespace().trim();
		} else {
			return ksObjectCls.getPackage()==null? "" : ksObjectCls.getPackage().getName();
		}
	}
	
	private static Class<?> getJavaStandardType(Class<?> ksObjectCls) {
		if (ksObjectCls.getSuperclass() == KDyWrapper.class) {
			try {
				ksObjectCls = ((KDyWrapper)ksObjectCls.newInstance()).getNativeClass();
			} catch (Exception e) {
				throw new KRuntimeException(e);
			} 
		}	
		KSObject dt = ksObjectCls.getAnnotation(KSObject.class);
		if (dt == null) {
			return ksObjectCls;
		} else {
			return KScriptObjectGenericResolver.getScriptWrapperGT(ksObjectCls, ksObjectCls);
		}
	}
	
	public static Set<ScriptClassInfo> getDefinedClasses(boolean withUnPublish) {
		HashSet<ScriptClassInfo> set = new HashSet<>();
		// Iterates a copy of the converter set, keeping only published primitive types unless
		// withUnPublish is set.
		Set<JSPrimitiveTypeMap.Js2Java> set2 = new HashSet<>(JSPrimitiveTypeMap.js2JavaMap.values());
		for (JSPrimitiveTypeMap.Js2Java obj : set2) {
			ScriptClassInfo si = obj.getScriptClass();
			if (withUnPublish || si.isPublishing()) {
				set.add(si);
			}
		}
		
		Set<Class<Scriptable>> set3 = new HashSet<>(KDyTypeCache.getExportedDyClsSet());
		for (Class<Scriptable> cls : set3) {
			KSObject ks = cls.getAnnotation(KSObject.class);
			
			// Exported dynamic classes without @KSObject are left out entirely.
			if (ks != null) {
				if (withUnPublish || ks.publishing()) {
					ScriptClassInfo si = new ScriptClassInfo();
					si.setName(ks.name());
					si.setDescription(ks.description());
					KDyWrapperInfo wi = cls.getAnnotation(KDyWrapperInfo.class);
					// When KDyWrapperInfo is present, the listing shows the wrapped Java class
					// instead of the wrapper class.
					if (wi != null) {
						si.setJavaClassName(wi.wrappedCls().getName());
					} else {
						si.setJavaClassName(cls.getName());
					}
					
					si.setNamespace(ks.namespace());
					si.setPublishing(ks.publishing());
					si.setPrimitive(false);					
					set.add(si);
				}
				
			}
		}
		
		return set;
	}

}
