/*
 * Converts Rhino's built-in script objects (arrays, array buffers, booleans, dates, numbers and
 * strings) into plain Java values, chosen by the class name the Scriptable reports. The static
 * initializer fills one map, from that name to a Js2Java converter, once at class load. Each
 * converter also carries a ScriptClassInfo describing its type, built by
 * createPrimitiveScriptClassInfo. try2JavaObject dispatches through the map, and KJsType reads the
 * map's values when listing defined classes.
 */
package kd.bos.script.jsengine.def.typemap;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.script.ScriptClassInfo;
import kd.bos.script.jsengine.KContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

/**
 * js基础类型和java数据类型转换
 *
 */
class JSPrimitiveTypeMap {
	
	/**
	 * Dispatch uses getClassName(), so any Scriptable reporting "Date" goes to the Date converter;
	 * a name with no entry returns the very same object, unconverted.
	 */
	static Object try2JavaObject(Scriptable jsObj) {
		Js2Java jj = js2JavaMap.get(jsObj.getClassName());
		if (jj != null) {
			return jj.toJavaObj(jsObj);
		}
		return jsObj;
	}
	
	/**
	 * Keys are enum constant names, but only Array, ArrayBuffer, Boolean, Date, Number and String
	 * get a converter, so lookups for the other names (BigDecimal, the collection types, MapEntry)
	 * fall through.
	 */
	static Map<String,Js2Java> js2JavaMap = new HashMap<String, Js2Java>();
	static {
		js2JavaMap.put(JSEngineInnerType.Array.name(), new Js2Java() {
			
			private ScriptClassInfo info = createPrimitiveScriptClassInfo(JSEngineInnerType.Array.name(), 
					"数组", NativeArray.class.getName(), true);

			@Override
			public Object toJavaObj(Scriptable jsObj) {
				return Context.jsToJava(jsObj, Object[].class);
			}

			@Override
			public ScriptClassInfo getScriptClass() {
				return info;
			}
		});
		
		js2JavaMap.put(JSEngineInnerType.ArrayBuffer.name(), new Js2Java() {
			
			private ScriptClassInfo info = createPrimitiveScriptClassInfo(JSEngineInnerType.ArrayBuffer.name(), 
					"字节数组", NativeArrayBuffer.class.getName(), false);

			@Override
			public Object toJavaObj(Scriptable jsObj) {
				// The cast relies on the map key: only an object reporting the ArrayBuffer class
				// name reaches this converter.
				byte[] buf = ((NativeArrayBuffer)jsObj).getBuffer();
				// The bytes are copied so the returned array is separate from the buffer's own
				// array; a zero-length array is returned as it is, since it holds nothing to
				// change.
				return buf.length == 0 ? buf :  Arrays.copyOf(buf, buf.length);
			}

			@Override
			public ScriptClassInfo getScriptClass() {
				return info;
			}
		});
		
		js2JavaMap.put(JSEngineInnerType.Boolean.name(), new Js2Java() {
			
			private ScriptClassInfo info = createPrimitiveScriptClassInfo(JSEngineInnerType.Boolean.name(), 
					"布尔", "org.mozilla.javascript.NativeBoolean", true);

			@Override
			public Object toJavaObj(Scriptable jsObj) {
				return jsObj.getDefaultValue(ScriptRuntime.BooleanClass);
			}

			@Override
			public ScriptClassInfo getScriptClass() {
				return info;
			}
		});
		
		js2JavaMap.put(JSEngineInnerType.Date.name(), new Js2Java() {
			
			private ScriptClassInfo info = createPrimitiveScriptClassInfo(JSEngineInnerType.Date.name(), 
					"日期", "org.mozilla.javascript.NativeDate", true);

			@Override
			public Object toJavaObj(Scriptable jsObj) {
				// Although named ctor, this holds the script's getTime method, looked up on the
				// object itself.
				Function ctor = (Function)ScriptableObject.getProperty(jsObj, "getTime");
				// getTime is called with the object as both scope and this, with no arguments; its
				// milliseconds are cut to a long, and an invalid date's NaN becomes 0, the epoch.
				Long time = ((Number)ctor.call(KContext.get(), jsObj, jsObj, new Object[0])).longValue();
				return new Date(time);
			}

			@Override
			public ScriptClassInfo getScriptClass() {
				return info;
			}
		});
		
		js2JavaMap.put(JSEngineInnerType.Number.name(), new Js2Java() {
			
			private ScriptClassInfo info = createPrimitiveScriptClassInfo(JSEngineInnerType.Number.name(), 
					"数值", "org.mozilla.javascript.NativeNumber", true);

			@Override
			public Object toJavaObj(Scriptable jsObj) {
				return jsObj.getDefaultValue(ScriptRuntime.NumberClass);
			}

			@Override
			public ScriptClassInfo getScriptClass() {
				return info;
			}
		});
		
		js2JavaMap.put(JSEngineInnerType.String.name(), new Js2Java() {
			
			private ScriptClassInfo info = createPrimitiveScriptClassInfo(JSEngineInnerType.String.name(), 
					"字符", "org.mozilla.javascript.NativeString", true);

			@Override
			public Object toJavaObj(Scriptable jsObj) {
				return jsObj.getDefaultValue(ScriptRuntime.StringClass);
			}

			@Override
			public ScriptClassInfo getScriptClass() {
				return info;
			}
		});
	}
	
	/**
	 * Every converter's info gets an empty namespace and is marked primitive; only the publish
	 * flag differs between them.
	 */
	private static ScriptClassInfo createPrimitiveScriptClassInfo(
			String name, String description, 
			String javaClassName, 
			boolean publish) {
		ScriptClassInfo si = new ScriptClassInfo();
		si.setName(name);
		si.setDescription(description);
		si.setJavaClassName(javaClassName);
		si.setNamespace("");
		si.setPublishing(publish);
		si.setPrimitive(true);
		return si;
	}
	
	/**
	 * toJavaObj is only handed objects whose class name matched this converter's key, which the
	 * ArrayBuffer cast depends on.
	 */
	interface Js2Java {		
		Object toJavaObj(Scriptable jsObj);
		ScriptClassInfo getScriptClass();
	}
}
