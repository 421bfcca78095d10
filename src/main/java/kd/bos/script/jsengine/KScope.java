/*
 * Serves as the top-level JavaScript scope of the engine, exposing its annotated methods to
 * scripts as global functions. It offers value conversions between script and Java types, date
 * parsing and formatting through a shared per-pattern formatter cache, console output, inspection
 * of the scope's own properties and script-defined functions, and module and class loading handed
 * to the current KContext. The conversion helpers are static and keep no state, and the only
 * shared state is the formatter cache.
 */
package kd.bos.script.jsengine;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.util.io.IO;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.TopLevel;
import org.mozilla.javascript.annotations.JSFunction;

public class KScope extends TopLevel {

	private static final long serialVersionUID = -5697881829560064995L;

	//javaScript函数接口名称前缀.这样可以排除一些比较公用的函数
	private static final String script_function_prefix = "org.mozilla.javascript.gen.KScript";
	
	/**
	 * One formatter is cached per pattern string; each caller gets its own copy of it.
	 */
	private static Map<String, SimpleDateFormat> sdfMap = new ConcurrentHashMap<>();

	private static SimpleDateFormat getSimpleDateFormat(String pattern){
		// A plain lookup serves the usual hit, and on a miss computeIfAbsent makes concurrent
		// callers settle on one formatter per pattern.
		SimpleDateFormat sdf = sdfMap.get(pattern);
		if(sdf == null){
			sdf = sdfMap.computeIfAbsent(pattern, p->{
				return new SimpleDateFormat(p);
			});
		}
		// SimpleDateFormat keeps mutable state while parsing and formatting, so the cached
		// instance is only ever used as a template for clones.
		return (SimpleDateFormat) sdf.clone();
	}
	
	@JSFunction
	public String getClassName() {
		return this.getClass().getName();
	}

	@JSFunction
	public BaseFunction[] functions() {
		List<BaseFunction> funcs = new ArrayList<BaseFunction>();
		// Walks every property id, non-enumerable ones included, and keeps only function objects
		// whose class name starts with the script prefix, so built-in and host functions are left
		// out.
		Object[] ids = this.getAllIds();
		for (Object obj : ids) {
			obj = this.get(obj);
			if (obj == null) {
				continue;
			}
			if (obj instanceof BaseFunction && ((BaseFunction)obj).getClass().getName().startsWith(script_function_prefix)) {
				funcs.add((BaseFunction) obj);
			}
		}
		// Sorting by function name gives a stable order, so functions b and a come back as a, b.
		Collections.sort(funcs, new Comparator<BaseFunction>() {
			@Override
			public int compare(BaseFunction f1, BaseFunction f2) {
				return f1.getFunctionName().compareTo(f2.getFunctionName());
			}
		});
		return funcs.toArray(new BaseFunction[funcs.size()]);
	}

	@JSFunction
	public String version() {
		return "K-SDK V0.1";
	}
	
	@JSFunction
	public Date now() {
		return new Date();
	}
	
	@JSFunction
	public static int toInt(Object value) {
		// Null yields 0 and numbers are truncated (3.9 gives 3). Anything else goes through its
		// string form and throws NumberFormatException if that is not an integer literal.
		if (value == null) return 0;
		if (value instanceof Number) return ((Number) value).intValue();
		return Integer.parseInt(String.valueOf(value));
	}

	@JSFunction
	public static long toLong(Object value) {
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).longValue();
		return Long.parseLong(String.valueOf(value));
	}

	@JSFunction
	public static float toFloat(Object value) {
		if (value == null)
			return 0f;
		if (value instanceof Number)
			return ((Number) value).floatValue();
		return Float.parseFloat(String.valueOf(value));
	}

	@JSFunction
	public static double toDouble(Object value) {
		if (value == null)
			return 0f;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return Double.parseDouble(String.valueOf(value));
	}
	
	@JSFunction
	public Date toDate(String s) throws ParseException {
		if (s == null) return null;
		// The length picks the pattern: ten characters or fewer are read as year-month-day only,
		// and longer strings must also carry hours, minutes and seconds.
		if (s.length() <= 10) {
			return getSimpleDateFormat("yyyy-MM-dd").parse(s);
		} else {
			return getSimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
		}
	}
	
	@JSFunction
	public String dateToString(Scriptable scriptable,String pattern) {
        // KJsType.js2java first turns the script value into a java.util.Date. The pattern is any
        // SimpleDateFormat pattern and gets its own cached formatter.
        Date date = ((Date)KJsType.js2java(scriptable, Date.class));
        return getSimpleDateFormat(pattern).format(date);
    }
    
	@JSFunction
	public static BigDecimal toBigDecimal(Object value) {
		if (value == null) return null;
		// Numbers go through their double value and BigDecimal.valueOf, which uses the shortest
		// decimal string, so 0.1 becomes 0.1 rather than its binary expansion. Integers beyond
		// double precision can lose digits.
		if (value instanceof Number) return BigDecimal.valueOf(((Number) value).doubleValue());
		return new BigDecimal(String.valueOf(value));
	}
	
	@JSFunction
	public static String toString(Object value) {
		return Context.toString(value);
	}

	@JSFunction
	public static Boolean toBoolean(Object value) {
		// Only Boolean and String inputs are read. A string is true only for "true" in any letter
		// case, and every other non-null type gives false.
		if (value == null) {
			return null;
		} else if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof String) {
			return Boolean.valueOf((String) value);
		}
		return false;
	}
	
	@JSFunction
	public static void print(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// Arguments are written back to back with no separator or line end.
				IO.out.print(Context.toString(args[i]));
			}
		}
	}
	
	@JSFunction
	public static void println(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Each argument goes on its own line, and with no arguments a bare line end is written.
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				IO.out.println(Context.toString(args[i]));
			}
		} else {
			IO.out.println();
		}
	}

	@JSFunction
	public static void dump(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				KDumpper.dump(args[i]);
			}
		}
	}
	
	@JSFunction
	public Object[] __vars() {
		return super.getIds();
	}
	
	@JSFunction
	public Object __getJSObject(Object key) {
		key = KJsType.js2java(key);
		Object value = null;
		if (key instanceof String) {
			// Reads the raw slot by name or by integer index without converting the result, and
			// keys of any other type give null.
			value = super.get((String) key, this);
		} else if (key instanceof Number) {
			value = super.get(((Number) key).intValue(), this);
		}
		return value;
	}

	@JSFunction
	public Object __get(Object key) {
		key = KJsType.js2java(key);
		// Unlike __getJSObject, both the key and the stored value pass through js2java, so scripts
		// get the Java form back.
		return KJsType.js2java(this.get(key));
	}
	
	//importModule 现已经废弃,不建议使用
	@Deprecated
	@JSFunction
	public static int importModule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		int c = 0;
		try {
			int n = args == null ? 0 : args.length;
			if(n > 0) {
				KContext ctx = KContext.get();
				for (Object arg : args) {
					// Each argument is a resource path resolved against this class, and the counts
					// returned by KContext.importModule are summed into the result.
					c += ctx.importModule(KScope.class.getResource(String.valueOf(arg)));
				}
			}
		} catch (Exception e) {
			// Any failure is rethrown through KRuntime.wrapRuntimeException, so scripts see a
			// runtime error.
			throw KRuntime.wrapRuntimeException(e);
		}
		return c;
	}
	
	@JSFunction
	public static void require(Context cx, Scriptable thisObj, Object[] args, Function funObj){
		try {
			int n = args == null ? 0 : args.length;
			if(n > 0) {
				KContext ctx = KContext.get();
				for (Object arg : args) {
					// Null arguments are skipped, and every other value is passed to
					// KContext.require as its string form.
					if(arg==null)continue;
					String res = String.valueOf(arg);
					ctx.require(res);
				}
			}
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}
	
	@Deprecated
	@JSFunction
	public static void importClass(Context cx, Scriptable thisObj, Object[] args, Function funObj){
		try {
			int n = args==null?0:args.length;
			if(n>0){
				KContext ctx = KContext.get();
				for(Object arg : args){
					String className = String.valueOf(arg);
					// Each argument must be a fully qualified class name. An unknown name raises
					// ClassNotFoundException, which is wrapped below.
					Class<?> clasz = Class.forName(className);
					ctx.importClass(clasz);
				}
			}
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}
}
