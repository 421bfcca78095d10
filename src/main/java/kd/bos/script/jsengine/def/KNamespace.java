/*
 * Builds dotted namespace objects in a Rhino scope and registers classes under them. The varargs
 * defineNamespace validates the name and checks the class shutter, then walks or creates one
 * KNamespace per segment, reusing existing ones. Each class goes on the innermost namespace, or on
 * the scope itself when no namespace is given: Scriptable classes through
 * ScriptableObject.defineClass, others through KDyDefine.defineClassProxy.
 */
package kd.bos.script.jsengine.def;

import java.util.Set;

import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.KRuntime;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.script.jsengine.mate.KClassShutter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class KNamespace extends KObject {
	private static final long serialVersionUID = 5642274614181534828L;

	@SafeVarargs
	public static void defineNamespace(Scriptable scope, String namespace, Class<?>... classes) {
		Scriptable thisObj;
		if (namespace == null || namespace.length() == 0) {
			thisObj = scope;
		} else {
			// Accepts lowercase segments starting with a letter, such as a.b2; A.b, a..b and 1a
			// fail.
			if (!namespace.matches("([a-z]+[a-z0-9]*)(\\.[a-z]+[a-z0-9]*){0,}")) {
				throw new KRuntimeException("命名空间不规范，应形如：xxx.xxx...(仅允许小写字母与数字)");
			}
			
			KClassShutter classShutter = KContext.get().getClassShutter();
			if (classShutter != null && !classShutter.visibleToScripts(namespace)) {
				String msg = ScriptRuntime.getMessage1("msg.access.prohibited", namespace);
				throw Context.reportRuntimeError(msg);
			}
			thisObj = defineNamespace(scope, namespace);
		}

		if (classes != null) {
			try {
				for (Class<?> cls : classes) {
					if (Scriptable.class.isAssignableFrom(cls))
						doDefineClass(thisObj, (Class<Scriptable>) cls);
					else
						KDyDefine.defineClassProxy(thisObj, namespace, cls);
				}
			} catch (Exception e) {
				throw KRuntime.wrapRuntimeException(e);
			}
		}
	}

	private static void doDefineClass(Scriptable scope, Class<Scriptable> clazz) throws Exception {
		Set<Class<?>> definedSet = KDyTypeCache.getDefinedSet();
		// The second check inside the lock stops two threads from both defining a class; the set
		// is not keyed by scope, so a class defined once is skipped for every later scope.
		if (!definedSet.contains(clazz)) {
			synchronized (definedSet) {
				if (!definedSet.contains(clazz)) {
					ScriptableObject.defineClass(scope, clazz);
					definedSet.add(clazz);
				}
			}
		}
	}

	private String namespace;

	public KNamespace(String namespace, Scriptable scope) {
		this.namespace = namespace;
		setParentScope(scope);
	}

	public String getNamespace() {
		return this.namespace;
	}

	/**
	 * For a.b.c, a is taken from scope or created there, then b under a and c under b, and c is
	 * returned; a top-level name holding anything but a KNamespace is overwritten.
	 */
	public static synchronized KNamespace defineNamespace(Scriptable scope, String namespace) {
		String[] ns = namespace.split("\\.");

		Object top = scope.get(ns[0], scope);
		KNamespace nsObj;
		if (top instanceof KNamespace) {
			nsObj = (KNamespace) top;
		} else {
			nsObj = new KNamespace(ns[0], scope);
			scope.put(ns[0], scope, nsObj);
		}

		for (int i = 1; i < ns.length; ++i) {
			nsObj = nsObj.createSubNamespace(ns[i]);
		}
		return nsObj;
	}

	private KNamespace createSubNamespace(String namespace) {
		Object old = this.get(namespace);
		if (old instanceof KNamespace)
			return (KNamespace) old;

		KNamespace child = new KNamespace(namespace, this);
		this.put(namespace, this, child);
		return child;
	}

	public String toString() {
		return this.namespace;
	}

	@Override
	public String getClassName() {
		return "__SDK_CONST__namespace";
	}
}
