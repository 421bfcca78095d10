/*
 * Builds the DebugResult shown for a paused script frame. The four package-level builders only
 * choose whether variables, watches, both or neither are filled in; a null frame gives a result
 * marked not running at line -1. Variables and watches are read inside the debug executor's
 * inspect call. Each value becomes a string, a list or a nested map through resolveObject.
 * resolveObject recurses through Java arrays, NativeArrays, Scriptables and getter methods,
 * sharing one seen-set for each top-level value so that cycles end. resolveEvaluate applies the
 * same conversion to the value of an evaluated expression.
 */
package kd.bos.script.jsengine.debug;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.script.ScriptClassInfo;
import kd.bos.script.ScriptFunction;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.jsengine.def.typemap.KJsType;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

class KDebugVars {

	private static final String not_available = "(not available)";
	private static final String undefined = "undefined";
	private static final String NULL = "null";
	private static final String error_prefix = "[error] ";

	static DebugResult buildAll(final KDebugger debugger, final KStackFrame kframe) {
		return build(debugger, kframe, true, true);
	}

	static DebugResult buildNone(final KDebugger debugger, final KStackFrame kframe) {
		return build(debugger, kframe, false, false);
	}

	static DebugResult buildVariables(final KDebugger debugger, final KStackFrame kframe) {
		return build(debugger, kframe, true, false);
	}

	static DebugResult buildWatches(final KDebugger debugger, final KStackFrame kframe) {
		return build(debugger, kframe, false, true);
	}

	/**
	 * Success is always set to true here; only the running flag and the current line depend on
	 * whether a frame exists.
	 */
	private static DebugResult build(final KDebugger debugger, final KStackFrame kframe, boolean variables,
			boolean watches) {

		DebugResult result = new DebugResult();
		result.setDebugId(debugger.getDebugId());
		// A null frame means no script is paused, so no variables or watches are added even if
		// they were requested.
		if (kframe == null) {
			result.setRunning(false);
			result.setSuccess(true);
			result.setCurrentLine(-1);
			return result;
		}

		result.setRunning(true);
		result.setSuccess(true);

		if (variables) {
			appendVariables(result, kframe, debugger);
		}

		if (watches) {
			appendWatches(result, kframe, debugger, new HashSet<>());
		}
		return result;
	}

	private static void appendVariables(DebugResult result, final KStackFrame kframe, final KDebugger debugger) {
		final DIM.StackFrame frame = kframe.getDebugFrame();
		if (frame != null) {
			result.setCurrentLine(frame.getBreakPointLineNumber());
			final Map<String, Object> map = new HashMap<>();
			result.setVariables(map);
			debugger.getDebugExecutor().inspect(new Callable<Object>() {

				@Override
				public Object call() throws Exception {
					// The names of classes defined in the script context are handed to
					// KDebugVarFilter.publishedIdValue through appendVariable, together with each
					// property's value.
					Set<ScriptClassInfo> definedClassSet = debugger.getScriptExecutor().getContext()
							.getAllDefinedClasses();
					Set<String> nameSet = new HashSet<>();
					for (ScriptClassInfo cls : definedClassSet) {
						nameSet.add(cls.getName());
					}
					Object thisObj = frame.thisObj();
					Map<String, Object> thisMap = new HashMap<>();
					map.put("this", thisMap);
					thisMap.put("$$type", thisObj.getClass().getSimpleName());
					// Only the this object is walked with isThisObj true, so the filter can treat
					// its ids differently from those of the scope.
					appendVariable(debugger, thisObj, debugger.getDim().getObjectIds(thisObj), thisMap, true,
							nameSet);
					Object local = frame.scope();
					// When the scope is the this object itself, "local" shares the same map
					// instead of walking the object a second time.
					if (local == thisObj) {
						map.put("local", thisMap);
					} else {
						Map<String, Object> localMap = new HashMap<>();
						map.put("local", localMap);
						localMap.put("$$type", local.getClass().getSimpleName());
						appendVariable(debugger, local, debugger.getDim().getObjectIds(local), localMap, false,
								nameSet);
					}
					return null;
				}
			}, () -> "inspect variables");

		}
	}

	private static void appendVariable(KDebugger debugger, Object scope, Object[] objectIds,
			Map<String, Object> map, boolean isThisObj, Set<String> definedClassSet) {
		appendVariable(debugger, scope, objectIds, map, isThisObj, definedClassSet, null);
	}

	/**
	 * Each id passes two filters, on the id and then on the value. null and Undefined become the
	 * strings "null" and "undefined", and any Throwable becomes "[error] " plus its message.
	 */
	private static void appendVariable(KDebugger debugger, Object scope, Object[] objectIds,
			Map<String, Object> map, boolean isThisObj, Set<String> definedClassSet, Set<Object> resolvedSet) {

		String key = null;
		for (int i = 0; i < objectIds.length; i++) {
			key = String.valueOf(objectIds[i]);
			if (!KDebugVarFilter.publishedId(key, isThisObj)) {
				continue;
			}

			Object value = debugger.getDim().getObjectProperty(scope, key);
			if (!KDebugVarFilter.publishedIdValue(key, value, isThisObj, definedClassSet)) {
				continue;
			}

			if (value == null) {
				value = NULL;
			} else if (value instanceof Undefined) {
				value = undefined;
			} else {
				try {
					if (resolveObject(debugger, key, value, map, definedClassSet,
							resolvedSet == null ? new HashSet<Object>() : resolvedSet)) {
						// resolveObject has already written this key, or has left it out on
						// purpose, so the plain put below must not overwrite it.
						continue;
					}
					value = debugger.getDim().objectToString(value);
				} catch (Throwable t) {
					value = error_prefix + t.getMessage();
				}
			}
			map.put(key, value);
		}
	}

	/**
	 * Returns false for null, Undefined and simple values, which the caller then turns into a
	 * string; returns true once it has written map[key] or has skipped a value seen before.
	 */
	private static boolean resolveObject(final KDebugger debugger, String key, Object value,
			Map<String, Object> map, Set<String> definedClassSet, Set<Object> resolvedSet) {

		if (value == null || value == Undefined.instance) {
			return false;
		}
		value = KJsType.js2java(value);

		if (value instanceof ScriptFunction) {
			value = ((ScriptFunction) value).getNativeFunction();
		}

		Class<?> valueCls = value.getClass();
		// Primitives, wrappers, wrapper arrays, enums and strings are left to the caller.
		if (KClassUtils.isPrimitiveOrWrapper(valueCls) || KClassUtils.isPrimitiveWrapperArray(valueCls)
				|| Enum.class.isAssignableFrom(valueCls) || String.class.isAssignableFrom(valueCls)) {
			return false;
		}

		// A value seen before returns true without writing the key, so it is missing from the map.
		// For example, if object a has a property self that refers to a, then "self" is left out
		// of a's nested map.
		if (resolvedSet.contains(value)) {
			return true;
		}
		resolvedSet.add(value);

		if (value instanceof BaseFunction) {
			BaseFunction nf = (BaseFunction) value;
			String funcName = nf.getFunctionName();
			// For a typeof of "function" and a name "add" this gives "function add()"; an empty
			// name gives "function()".
			String toString = nf.getTypeOf() + (funcName.length() == 0 ? "" : " ") + funcName + "()";
			map.put(key, toString);
		} else if (value.getClass().isArray()) {
			int n = Array.getLength(value);
			List<Object> list = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				Object arrayValue = Array.get(value, i);
				Map<String, Object> valueMap = new HashMap<>();
				// Each element is resolved under the scratch key "V". An element seen before
				// leaves "V" unset, so null is added to the list. Unresolved elements are stored
				// as their js2java value and are not turned into strings.
				if (resolveObject(debugger, "V", arrayValue, valueMap, definedClassSet, resolvedSet)) {
					list.add(valueMap.get("V"));
				} else {
					list.add(KJsType.js2java(arrayValue));
				}
			}
			map.put(key, list);
		} else if (value instanceof NativeArray) {
			NativeArray array = (NativeArray) value;
			List<Object> list = new ArrayList<>(array.size());
			// Elements are taken in getIds order, so the list holds values only and loses the
			// original indexes.
			for (Object i : array.getIds()) {
				Object arrayValue = array.get(i);
				Map<String, Object> valueMap = new HashMap<>();
				if (resolveObject(debugger, "V", arrayValue, valueMap, definedClassSet, resolvedSet)) {
					list.add(valueMap.get("V"));
				} else {
					list.add(KJsType.js2java(arrayValue));
				}
			}
			map.put(key, list);
		} else if (value instanceof Scriptable) {
			Map<String, Object> newMap = new HashMap<>();
			map.put(key, newMap);
			newMap.put("$$type", valueCls.getSimpleName());
			appendVariable(debugger, value, debugger.getDim().getObjectIds(value), newMap, false, definedClassSet,
					resolvedSet);
		} else if (KJsType.isKSObjectType(valueCls)) {
			Map<String, Object> newMap = new HashMap<>(8);
			map.put(key, newMap);
			newMap.put("$$type", valueCls.getSimpleName());
			for (Method method : valueCls.getMethods()) {
				String name = method.getName();
				if (!KJsType.isKSObjectMethod(method) || method.getReturnType() == Void.class
						|| (!name.startsWith("get") && !name.startsWith("is")) || "getClass".equals(name)
						|| !Modifier.isPublic(method.getModifiers()) || method.getParameterTypes().length != 0) {
					continue;
				}
				// The prefix is removed and the first letter lowercased, so getName gives name and
				// isActive gives active. A method named exactly get or is keeps its whole name,
				// because the remaining text would be empty.
				int i = name.startsWith("get") ? 3 : 2;
				String prop = name.substring(i);
				if (!name.equals("get") && !name.equals("is")) {
					prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
				} else {
					prop = name;
				}
				Object getValue = null;
				try {
					getValue = method.invoke(value);
					// A getter that returns the object itself is skipped, which would otherwise
					// add a self entry.
					if (getValue == value) {
						continue;
					}
					// A null getter result is stored as a real null, not as the "null" string.
					if (getValue != null) {
						if (resolveObject(debugger, prop, getValue, newMap, definedClassSet, resolvedSet)) {
							continue;
						}
						getValue = debugger.getDim().objectToString(getValue);
					}
				} catch (Throwable t) {
					getValue = error_prefix + t.getMessage();
				}
				newMap.put(prop, getValue);
			}
		} else {
			map.put(key, debugger.getDim().objectToString(value));
		}
		return true;
	}

	private static void appendWatches(DebugResult result, final KStackFrame kframe, final KDebugger debugger,
			Set<String> definedClassSet) {
		final Set<String> watches = debugger.getWatches();
		final Map<String, Object> map = new HashMap<>();
		result.setWatches(map);
		final DIM.StackFrame frame = kframe.getDebugFrame();
		if (frame != null) {
			result.setCurrentLine(frame.getBreakPointLineNumber());
			debugger.getDebugExecutor().inspect(new Callable<Object>() {

				@Override
				public Object call() throws Exception {
					Object scope = frame.scope();
					// A watch that matches a scope id is read as a plain property. Any other watch
					// is evaluated as an expression, and a failed evaluation shows "(not
					// available)".
					List<Object> objectIds = ImmutableList.copyOf(debugger.getDim().getObjectIds(scope));
					String key = null;
					Iterator<String> iter = watches.iterator();
					while (iter.hasNext()) {
						key = iter.next();
						Object value = null;
						if (objectIds.contains(key)) {
							value = debugger.getDim().getObjectProperty(scope, key);
						} else {
							try {
								value = debugger.getDim().eval(key, true);
							} catch (Throwable e) {
								e.printStackTrace();
								value = not_available;
							}
						}
						if (value == null) {
							value = NULL;
						} else if (value instanceof Undefined) {
							value = undefined;
						} else {
							try {
								// Each watch gets its own empty seen-set, so one watch's objects
								// never hide another's.
								if (resolveObject(debugger, key, value, map, definedClassSet, new HashSet<>())) {
									continue;
								}
								value = debugger.getDim().objectToString(value);
							} catch (Throwable t) {
								value = error_prefix + t.getMessage();
							}
						}
						// Watch values that were not resolved are stored as strings, unlike
						// resolved ones, which stay as maps or lists.
						map.put(key, String.valueOf(value));
					}
					return null;
				}
			}, () -> "inspect watches");
		} else {
			// Without a debug frame, no evaluation is tried and every watch maps to "(not
			// available)".
			for (String exp : watches) {
				map.put(exp, not_available);
			}
		}
	}

	static Object resolveEvaluate(final String expression, final KDebugger debugger) {
		return debugger.getDebugExecutor().inspect(() -> {
			Object ret = debugger.getDim().eval(expression, true);
			Set<ScriptClassInfo> definedClassSet = debugger.getScriptExecutor().getContext()
					.getAllDefinedClasses();
			Set<String> nameSet = new HashSet<>();
			for (ScriptClassInfo cls : definedClassSet) {
				nameSet.add(cls.getName());
			}
			Map<String, Object> map = new HashMap<>();
			// The seen-set starts empty, so any non-simple result is written under "V".
			if (resolveObject(debugger, "V", ret, map, nameSet, new HashSet<>())) {
				return map.get("V");
			}
			return KJsType.js2java(ret);
		}, () -> "evaluate " + expression);
	}
}
