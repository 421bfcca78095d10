/*
 * Exposes a Java bean object to Rhino scripts as an id-based scriptable object whose methods come
 * from per-class tables. The constructor looks up a PrototypeIdMap and a KDyWrapperFunctionCaller
 * in KDyTypeCache by the concrete wrapper class, so instances of one class use the same tables.
 * Invoking a prototype slot turns its numeric id back into a name and hands the call to the
 * function caller. Named and indexed lookups that the base object misses fall back to the same
 * tables, and unwrap peels nested wrapper layers to reach the Java value.
 */
package kd.bos.script.jsengine.def;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.script.ScriptObject;
import kd.bos.script.ScriptTracker;
import kd.bos.script.ScriptWrapper;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.def.typemap.KJsType;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.annotations.JSConstructor;

public class KDyWrapper extends KObject implements ScriptWrapper<Object> {

	private static final long serialVersionUID = -5584034927832842215L;

	// 仅为标识该对象已经创建绑定过DyWrapper了。
	final static Object ALREADY_CREATED_TAG = new Object();

	private final PrototypeIdMap idMap;
	private final KDyWrapperFunctionCaller functionCaller;
	private final String className;

	Object beanObj;
	private Class<?> beanCls;

	/**
	 * Asks the context from KContext.get() to create an object of the value's own runtime class,
	 * passing ALREADY_CREATED_TAG and the value; the unchecked cast requires that class to be a
	 * ScriptObject.
	 */
	public static ScriptObject createJsDyWrapper(Object value) throws Exception {
		KContext ktx = KContext.get();
		return ktx.createObject((Class<? extends ScriptObject>) value.getClass(), ALREADY_CREATED_TAG, value);
	}

	/**
	 * Uses the subclass's public (Object, Class) constructor; a subclass without one makes
	 * getConstructor throw NoSuchMethodException to the caller.
	 */
	@SuppressWarnings("unchecked")
	public static KDyWrapper createJavaDyWrapper(Class<? extends KDyWrapper> dyWrapperSubCls, Object beanObject, Class<?> beanCls) throws Exception {
		Constructor<KDyWrapper> cts = (Constructor<KDyWrapper>) dyWrapperSubCls
				.getConstructor(Object.class, Class.class);
		return cts.newInstance(beanObject, beanCls);
	}

	/**
	 * With both arguments null, beanCls comes from getNativeClass(), which in this class reads the
	 * still-unassigned field, so a non-null class appears only if a subclass overrides it.
	 */
	@JSConstructor
	public KDyWrapper() {
		this(null, null);
	}

	public KDyWrapper(Object beanObj, Class<?> beanCls) {
		this.beanObj = beanObj;
		// A subclass must be registered in KDyTypeCache before construction, or idMap and
		// functionCaller stay null and the first lookup through them throws NullPointerException.
		this.idMap = KDyTypeCache.getDyClsIdMap().get(getClass());
		this.functionCaller = KDyTypeCache.getDyClsFunctionCallerMap().get(getClass());

		if (beanCls == null)
			this.beanCls = getNativeClass();
		else
			this.beanCls = beanCls;

		this.className = KJsType.getJSTypeName(this.beanCls);
	}

	@Override
	protected void fillConstructorProperties(IdFunctionObject ctor) {
		super.fillConstructorProperties(ctor);

		// parentScope用于类的解析
		ctor.setParentScope(this.getParentScope());
	}

	public Class<?> getNativeClass() {
		return this.beanCls;
	}

	@Override
	public String getClassName() {
		return null;
	}

	public String getNamespace() {
		return null;
	}

	@Override
	public Object execIdCall(IdFunctionObject f, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		// An id missing from the map throws IllegalArgumentException carrying the function name.
		PrototypeIdMap.ID id = idMap.get(f.methodId());
		if (id != null) {
			return functionCaller.call(id.name, cx, scope, thisObj, args);
		}
		throw new IllegalArgumentException(f.getFunctionName());
	}

	@Override
	protected void initPrototypeId(int id) {
		// Called when a prototype slot is first needed; name and arity come from the id map, and
		// className is the owner name.
		PrototypeIdMap.ID funcId = idMap.get(id);
		if (funcId == null)
			throw new IllegalArgumentException(String.valueOf(id));

		this.initPrototypeMethod(className, id, funcId.name, funcId.arity);
	}

	@Override
	protected int findPrototypeId(String s) {
		// Returning 0 tells IdScriptableObject the name is not a prototype member.
		PrototypeIdMap.ID funcId = idMap.get(s);
		if (funcId == null)
			return 0;

		return funcId.id;
	}

	@Override
	public Object unwrap() {
		// Example: a wrapper holding a NativeJavaObject around a String yields the String.
		Object obj = this.beanObj;
		while ((obj instanceof Wrapper) || (obj instanceof ScriptWrapper)) {

			Object unWrapObj;
			if (obj instanceof Wrapper) {
				unWrapObj = ((Wrapper) obj).unwrap();
			} else {
				unWrapObj = ((ScriptWrapper<?>) obj).unwrap();
			}

			// A layer that unwraps to itself would loop forever, so the loop returns it as is.
			if (unWrapObj == obj)
				break;
			obj = unWrapObj;
		}
		return obj;
	}

	@Override
	public Object getDefaultValue(Class<?> typeHint) {
		// Every type hint, including null, yields the unwrapped Java value rather than this
		// wrapper.
		return unwrap();
	}

	@Override
	public void __release() {
		// Only a bean that is itself a ScriptObject is released and dropped, after which unwrap
		// returns null.
		if (this.beanObj instanceof ScriptObject) {
			((ScriptObject) this.beanObj).__release();
			ScriptTracker.track("release " + this.beanObj);
			this.beanObj = null;
		}
		super.__release();
	}

	public Map<String, List<Method>> __getFunctionMap() {
		// The copy shields the caller's map keys, but the Method lists inside are shared.
		return new HashMap<>(functionCaller.getFunctionMap());
	}

	public String toString() {
		return super.toString();
	}

	@Override
	public Object get(int index, Scriptable start) {
		// A missing indexed property is retried by the method name the id map gives for that
		// index.
		Object value = super.get(index, start);
		if (value == Scriptable.NOT_FOUND) {
			PrototypeIdMap.ID id = this.idMap.get(index);
			if (id != null)
				value = get(id.name, start);
		}
		return value;
	}

	@Override
	public Object get(String name, Scriptable start) {
		// A name the base object misses resolves to the function caller's Callable, which covers
		// the bean method names and the four special names.
		Object value = super.get(name, start);
		if (value == Scriptable.NOT_FOUND) {
			Callable fc = functionCaller.getCallable(name);
			if (fc != null) {
				return fc;
			}
		}
		return value;
	}

	@Override
	public boolean has(int index, Scriptable start) {
		boolean value;
		if (this.idMap.get(index) != null) {
			value = true;
		} else {
			value = super.has(index, start);
		}
		return value;
	}

	@Override
	public boolean has(String name, Scriptable start) {
		boolean value;
		// Only bean method names count here; the special names that get() resolves are answered by
		// the base object alone.
		if (functionCaller.getFunctionMap().containsKey(name)) {
			value = true;
		} else {
			value = super.has(name, start);
		}
		return value;
	}

	@Override
	public void delete(int index) {
		// Script delete on this object, by index or by name, throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public void delete(String name) {
		throw new UnsupportedOperationException();
	}
}
