/*
 * Exposes a Java class to a JavaScript scope. For each Java class it generates one ByteBuddy
 * subclass of KDyWrapper, then registers that subclass as a JS class in every scope that still
 * lacks it. defineClassProxy is the entry point. It stores the generated type, its name-to-id map
 * and its function caller in KDyTypeCache, then ensureExported builds the JS constructor, adds
 * enum constants and records the export. canExport decides which public methods reach scripts. It
 * walks the class, its interfaces and its superclasses, applying a package blocklist, small
 * allowlists and, in strict mode, the KSMethod annotation.
 */
package kd.bos.script.jsengine.def;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.script.jsengine.def.typemap.KJsType;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.FixedValue;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class KDyDefine {

	/**
	 * 定义javaType到js环境
	 * 
	 * @param scope
	 *            当前js运行环境作用域
	 */
	static void defineClassProxy(Scriptable scope, String namespace, Class<?> cls) throws Exception {
		String jsType = KJsType.getJSTypeName(cls);

		// A name already bound in the scope means the class is defined there, so nothing is
		// generated or exported.
		if(scope.has(jsType, scope)){
			return;
		}
		
		if (namespace == null) {
			namespace = "";
		}
		Map<Class<?>, Class<Scriptable>> dyClsMap = KDyTypeCache.getDyClsMap();
		Class<Scriptable> dynamicType = dyClsMap.get(cls);
		// Double-checked locking on the shared map means each Java class is generated, and its ids
		// cached, only once. The put comes after cacheIdFunction, so a type found in the map
		// already has its id map and caller stored.
		if (dynamicType == null) {
			synchronized (dyClsMap) {
				dynamicType = dyClsMap.get(cls);
				if (dynamicType == null) {
					// 为当前类生成子类实现
					String dynamicClassName = "__SDK_GEN__"
							+ namespace.replace('.', '_') + "$" + cls.getSimpleName();
					dynamicType = genSubClass(cls, namespace, dynamicClassName);
					cacheIdFunction(cls, dynamicType, scope);
					dyClsMap.put(cls, dynamicType);
				}
			}
		}
		
		ensureExported(jsType, cls, dynamicType, scope);
	}

	/**
	 * Selects public methods annotated with KSMethod; the next matcher narrows this to static ones
	 * so they get the static-function annotation.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ElementMatcher<? super MethodDescription> funcAnnotation = ElementMatchers.<MethodDescription> isPublic()
			.and(ElementMatchers.isAnnotatedWith(KSMethod.class));

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ElementMatcher<? super MethodDescription> staticFuncAnnotation = ElementMatchers.<MethodDescription> isPublic()
			.and(ElementMatchers.isStatic()).and(ElementMatchers.isAnnotatedWith(KSMethod.class));

	/**
	 * Single shared annotation instances, attached to every matching generated method.
	 */
	private static JSFunction jsFuncAnnotation = new JSFunctionImpl();

	private static JSStaticFunction jsStaticFuncAnnotation = new JSStaticFunctionImpl();

	/**
	 * Builds the wrapper subclass. It implements ScriptObject (unless cls already does), cls's
	 * interfaces, and cls itself when it is an interface, delegating their methods to
	 * KDyWrapperIntercept. It also carries cls's annotations plus a KDyWrapperInfoImpl describing
	 * cls.
	 */
	@SuppressWarnings("unchecked")
	private static Class<Scriptable> genSubClass(Class<?> cls, String namespace,
			String dynamicClassName) {
		String className = KJsType.getJSTypeName(cls);
		List<Class<?>> clsList = new ArrayList<Class<?>>();
		if (!ScriptObject.class.isAssignableFrom(cls)) {
			clsList.add(ScriptObject.class);
		}
		clsList.addAll(Arrays.asList(cls.getInterfaces()));
		if (cls.isInterface()) {
			clsList.add(cls);
		}
		MethodDelegation methodDelegate = MethodDelegation
				.to(KDyWrapperIntercept.class);
		DynamicType.Builder<?> bb = new ByteBuddy()
				.subclass(KDyWrapper.class).name(dynamicClassName);

		// 创建一个AnnotationList记录被代理类的所有Annotation
		List<Annotation> annotateTypeList = new ArrayList<Annotation>(Arrays.asList(cls.getAnnotations()));
		annotateTypeList.add(new KDyWrapperInfoImpl(cls));
		
		// ByteBuddy gives later method matchers priority, so KSMethod methods gain the Rhino
		// annotations and the three getters return fixed values over the interface delegation.
		bb = bb.annotateType(annotateTypeList.toArray(new Annotation[annotateTypeList.size()])).implement(clsList).intercept(methodDelegate)
				.method(funcAnnotation).intercept(methodDelegate)
				.annotateMethod(jsFuncAnnotation).method(staticFuncAnnotation)
				.intercept(methodDelegate).annotateMethod(jsStaticFuncAnnotation)
				.method(ElementMatchers.named("getNamespace"))
				.intercept(FixedValue.value(namespace))
				.method(ElementMatchers.named("getClassName"))
				.intercept(FixedValue.value(className))
				.method(ElementMatchers.named("getNativeClass"))
				.intercept(FixedValue.value(cls));
		// The class is defined in the current KContext's class loader.
		Class<?> genCls = bb.make().load(KContext.get().getClassLoader())
				.getLoaded();
		return (Class<Scriptable>) genCls;
	}

	/**
	 * Locks on the generated type, so different types can export at once; the scope is tested
	 * again inside the lock because another thread may have exported the class meanwhile.
	 */
	private static void ensureExported(String jsType, Class<?> cls, Class<Scriptable> dynamicType, Scriptable scope)
			throws Exception {
		boolean exported = scope.has(jsType, scope);
		if (!exported) {
			synchronized (dynamicType) {
				exported = scope.has(jsType, scope);
				if (!exported) {
					// The id map is the one cacheIdFunction stored when the type was generated;
					// its highest id sizes the prototype.
					PrototypeIdMap idMap = KDyTypeCache.getDyClsIdMap().get(dynamicType);
					KDyWrapper proxy = (KDyWrapper) dynamicType.newInstance();

					boolean definingInnerClass = KContext.get().isDefiningInnerClass();
					// Reserved JS names are rejected except while an inner class is being defined.
					if(KJsType.isJsReservedClassName(jsType) && !definingInnerClass) {
						throw new KRuntimeException("JS类名不可使用保留名称：" + proxy.getClassName());
					}
					
					IdFunctionObject jsDefineObj = proxy.exportAsJSClass(idMap.maxPrototypeId(), scope, false);
					if (cls.isEnum()) {
						// Enum constants become read-only, permanent properties of the JS
						// constructor, e.g. Color.RED.
						int attr = ScriptableObject.READONLY | ScriptableObject.PERMANENT;
						for (Object em : cls.getEnumConstants()) {
							jsDefineObj.defineProperty(((Enum<?>)em).name(), KJsType.java2js(em, scope), attr);
						}
					}
					// The exported set comes from the current request's context and is locked
					// while it is updated.
					Set<Class<Scriptable>> exportedDyClsSet = KDyTypeCache.getExportedDyClsSet();
					synchronized (exportedDyClsSet) {
						exportedDyClsSet.add(dynamicType);
					}
					// Inner classes are not registered as user types.
					if(!definingInnerClass)
						KJsType.registUserType(cls);
				}
			}
		}
	}
	
	

	/**
	 * 预读cls对应的所有API，并把它们name与id维护到idMap中，便于之后通过name定位id
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void cacheIdFunction(Class<?> cls, Class<?> dynamicType, Scriptable scope) throws Exception {
		Map<Class<?>, PrototypeIdMap> dyClsIdMap = KDyTypeCache.getDyClsIdMap();

		PrototypeIdMap idMap = new PrototypeIdMap();
		Map<String, List<Method>> functionMap = new HashMap<String, List<Method>>();
		dyClsIdMap.put(dynamicType, idMap);
		idMap.add("constructor", 0);
		idMap.add("getClassName", 0);
		idMap.add("getNamespace", 0);
		idMap.add("getNativeClass", 0);
		Method[] methods = cls.getMethods();
		for (Method method : methods) {
			if (canExport(method)) {
				String name = method.getName();
				if (!idMap.has(name)) {
					idMap.add(name, method.getParameterTypes().length);
				}
				if (!functionMap.containsKey(name)) {
					functionMap.put(name, new ArrayList<Method>());
				}
				functionMap.get(name).add(method);
			}
		}
		KDyTypeCache.getDyClsFunctionCallerMap().put(dynamicType,
				new KDyWrapperFunctionCaller((Class) dynamicType, cls, functionMap));
	}


	/**
	 * 是否应该发布当前字段到js里面 
	 * @return true:是 ， false:否
	 */
	public static boolean canExport(Field field) { 
		// Fields are not filtered: every field is accepted.
		return true; 
	}

	/**
	 * 是否应该发布当前method到js里面 
	 * @return true:是 ， false:否
	 */
	public static boolean canExport(Method method) {
		// The search starts at the class that declares the method; checked exceptions from the
		// walk are rethrown unchecked.
		Class<?> clazz = method.getDeclaringClass();
		String methodKey = genMethodKey(method.getName(),method.getParameterTypes());

		try {
			// Stops an interface reached along several paths from being checked twice.
			Set<Class<?>> searchedClassSet = new HashSet<Class<?>>();
			return allowMethodWithSuperDeclared(clazz, methodKey, searchedClassSet);
		} catch (Exception e) {
			throw new RuntimeException(e);

		}
	}

	/**
	 * Keys a method by name plus each parameter's Class.toString. For example, put(String,Object)
	 * gives "put#class java.lang.String,class java.lang.Object,", while a no-arg method is just
	 * its name. An override therefore matches its declaration in an ancestor.
	 */
	private static String genMethodKey(String name, Class<?>[] parameterTypes){
		if(parameterTypes.length == 0) {
			return name;
		}
		StringBuilder sb = new StringBuilder(name);
		sb.append("#");
		for(Class<?> cls : parameterTypes){
			sb.append(cls).append(",");
		}
		return sb.toString();
	}
	/**
	 * 递归检查：Class object本身、父类层次、接口层次 任何一处允许此method，就允许导出成js函数
	 */
	private static boolean allowMethodWithSuperDeclared(Class<?> cls, String methodKey, Set<Class<?>> searchedClassSet) throws Exception {
		// Null means the walk went past Object or up from an interface; a visited class has
		// already been rejected.
		if(cls == null || searchedClassSet.contains(cls)) {
			return false;
		}
		if(allowMethod(cls, methodKey)){
			return true;
		}
		// A class is marked only after its own check fails, so a later visit can return false at
		// once.
		searchedClassSet.add(cls);
		// Interfaces have no superclass, so only superinterfaces are searched; for classes,
		// interfaces are searched before the superclass chain.
		if(cls.isInterface()){
			for(Class<?> icls : cls.getInterfaces()){
				if(allowMethodWithSuperDeclared(icls, methodKey, searchedClassSet)){
					return true;
				}
			}
		}else{
			for(Class<?> icls : cls.getInterfaces()){
				if(allowMethodWithSuperDeclared(icls, methodKey, searchedClassSet)){
					return true;
				}
			}
			if(allowMethodWithSuperDeclared(cls.getSuperclass(), methodKey, searchedClassSet)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Per class, the keys of its own declared methods that may be exported; concurrent because
	 * many scripts share it.
	 */
	private static final Map<Class<?>, Set<String>> clsKSMethodMap = new ConcurrentHashMap<Class<?>, Set<String>>();
	
	/**
	 * 检查cls自身声明的方法中是否有允许导出的methodKey，结果按类缓存
	 */
	private static boolean allowMethod(Class<?> cls, String methodKey) {
		// Computed once per class, so the strict-mode setting in force at that first check stays
		// in effect for that class afterwards.
		return clsKSMethodMap.computeIfAbsent(cls, (cls2) -> {
			Set<String> set = new HashSet<String>();
			Method[] methods = cls.getDeclaredMethods();
			for (Method method : methods) {
				if(allowMethod(cls, method)){
					set.add(genMethodKey(method.getName(),method.getParameterTypes()));
				}
			}
			return set;
		}).contains(methodKey);
	}
	/**
	 * 只检查自己声明的Method是否允许导出到JS world<br>
	 * 包括：<br>
	 * 1.禁止导出的敏感包及方法 <br>
	 * 2.strict模式下的安检<br>
	 * 3.注释了KSMethod的methods 
	 */
	private static boolean allowMethod(Class<?> cls, Method method) {

		//1.只允许public的方法被导出，其他不管
		if (!Modifier.isPublic(method.getModifiers())) {
			// Non-public methods are never exported.
			return false;
		}
		
		String name = method.getName();

		//2. 安检：strict模式下必须是注释了KSMethod的才行

		//枚举类的name方法放行
		if (cls.isEnum() && "name".equals(name)) {
			// Enum name() is always allowed.
			return true;
		}
		
		// The trailing dot makes the prefixes match whole package segments, e.g. "java.nio.file"
		// becomes "java.nio.file." and matches "java.nio.".
		String pk = cls.getPackage().getName() + ".";
			//java包下的接口直接放行
			if (cls.isInterface() && pk.startsWith("java.")) {
				// This is checked before the blocklist, so interfaces in java.io or java.nio, such
				// as java.io.Closeable, are still allowed.
				return true;
			}

			//禁止导出敏感包中的方法
			if (pk.startsWith("java.io.") || pk.startsWith("java.nio.") || pk.startsWith("java.lang.instrument.") ||
				pk.startsWith("java.lang.invoke.") || pk.startsWith("java.lang.reflect.") ||
				pk.startsWith("java.lang.management.")) {
				return false;
			}

			//java.lang原包放行以下安全method
			if (cls == Class.class) {
				// Class exposes only getName and toString.
				return "getName".equals(name) || "toString".equals(name);
			}
			if (cls == Object.class) {
				return "getClass".equals(name) || "getName".equals(name) || "hashCode".equals(name)
						|| "equals".equals(name) || "toString".equals(name);

			}
			if (cls == URL.class) {
				// Blocks openConnection and openStream on URL.
				return !name.startsWith("open");
			}

			if (ClassLoader.class.isAssignableFrom(cls)) {
				// On any class loader, blocks getResource, getResources and getResourceAsStream.
				return !name.startsWith("getResource");
			}
			// Strict mode requires an explicit KSMethod annotation; otherwise any public method
			// that got this far passes.
			if (ScriptConfig.isStrictMode()) {
				return method.getAnnotation(KSMethod.class) != null;
			} else {
				//非strict模式，只要是public就行
				return true;
			}
	}
}
