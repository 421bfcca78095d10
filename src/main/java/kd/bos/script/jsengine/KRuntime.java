/*
 * Chooses which Java constructor or method a script call should invoke by scoring each candidate's
 * parameter types against the arguments, and wraps the winner in a Callable that converts
 * arguments to Java and, for methods, the result back to JavaScript. getMatchWeight and
 * doGetMatchWeight do the scoring, where zero means no match and the highest score wins.
 * matchMethodInfo falls back to a variable-arity pass when the exact-count pass finds nothing.
 * Scoring may replace argument entries with converted or array-wrapped values, and the args kept
 * with the winner are the ones later passed to the call.
 */
package kd.bos.script.jsengine;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.script.jsengine.def.KObjectConverter;
import kd.bos.script.jsengine.def.typemap.KJsType;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class KRuntime {
	/**
	 * Score tiers: unit is 100 and full_unit is 1,000,000.
	 */
	private static final int unit = 100;
	private static final int full_unit = unit * unit * unit;
	
	
	/**
	 * Receiver, chosen method, prepared args and scope, held until the call is made.
	 */
	public static class MethodInfo {
		private Object obj;
		private Method method;
		private Object[] args;
		private Scriptable scope;
		
		private MethodInfo(Object obj, Method method, Object[] args, Scriptable scope) {
			this.obj = obj;
			this.method = method;
			this.args = args;
			this.scope = scope;
		}
		
		public Method getMethod() {
			return method;
		}
		
		/**
		 * Converts args in place to the method's parameter types, invokes reflectively and
		 * converts the result with java2js in the stored scope. InvocationTargetException is
		 * unwrapped, RuntimeExceptions pass through and any other throwable is wrapped in
		 * RuntimeException.
		 */
		public Callable<?> toCallable() {
			return () -> {
				try {
					if (method.getParameterTypes().length > 0) {
						jsToJava(method.getParameterTypes(), args);//参数转成java类型
						return KJsType.java2js(method.invoke(obj, args), scope);//结果转成js类型
					} else {
						return KJsType.java2js(method.invoke(obj), scope);//结果转成js类型
					}
				} catch (Throwable e) {
					if (e instanceof InvocationTargetException)
						e = ((InvocationTargetException)e).getTargetException();
					if (e instanceof RuntimeException)
						throw (RuntimeException)e;
					throw new RuntimeException(e);
				}
			};
		}
		
		/**
		 * Same flow through a supplied MethodHandle, with paramTypes driving the argument
		 * conversion instead of the reflective method's types.
		 */
		public Callable<?> toCallable(MethodHandle h, Class<?>[] paramTypes) {
			return () -> {
				try {
					if (paramTypes.length > 0) {
						jsToJava(paramTypes, args);//参数转成java类型
						return KJsType.java2js(h.invoke(obj, args), scope);//结果转成js类型
					} else {
						return KJsType.java2js(h.invoke(obj), scope);//结果转成js类型
					}
				} catch (Throwable e) {
					if (e instanceof InvocationTargetException)
						e = ((InvocationTargetException)e).getTargetException();
					if (e instanceof RuntimeException)
						throw (RuntimeException)e;
					throw new RuntimeException(e);
				}
			};
		}
		
	}
	
	/**
	 * Scores each public constructor and keeps the highest; on equal scores the first one found
	 * stays. Returns null if none scores above zero.
	 */
	public static Callable<?> matchConstructor(Class<?> beanCls, Object[] args, Context cx) {
		Constructor<?> matched = null; //匹配到的构造函数
		Constructor<?>[] cs = beanCls.getConstructors();
		
		MatchResult maxWeightResult = null;
		for (Constructor<?> c : cs) {
			MatchResult weightResult = getMatchWeight(c.getParameterTypes(), args);
			if (maxWeightResult == null && weightResult != null
					|| weightResult != null
						&& weightResult.weight > maxWeightResult.weight) {
				maxWeightResult = weightResult;//记录最优匹配结果
				matched = c;
			}
		}
		
		if (matched != null) {
			// Conversion runs when the Callable is called and rewrites matchedArgs in place; if
			// the first scoring pass matched, that is the caller's own array.
			Constructor<?> c = matched;
			Object[] matchedArgs = maxWeightResult.args;
			return () -> {
				jsToJava(c.getParameterTypes(), matchedArgs);//参数转成java类型
				return c.newInstance(matchedArgs);
			};
		}
		return null;
	}
	
	/**
	 * Same selection as matchMethodInfo, returned as a ready-to-run Callable, or null.
	 */
	public static Callable<?> matchMethod(Object obj, List<Method> methods, Object[] args, Scriptable scope, Context cx) {
		MethodInfo mi = matchMethodInfo(obj, methods, args, scope, cx);
		return mi == null ? null : mi.toCallable();
	}
	
	public static MethodInfo matchMethodInfo(Object obj, List<Method> methods, Object[] args, Scriptable scope, Context cx) {
		
		// First pass: methods taking exactly as many arguments, highest score wins, ties keep the
		// earlier method.
		Method matched = null; //匹配到的方法
		MatchResult maxWeightResult = null;
		for (Method method : methods) {
			MatchResult weightResult = getMatchWeight(method.getParameterTypes(), args);
			if (maxWeightResult == null && weightResult != null
					|| weightResult != null 
						&& weightResult.weight > maxWeightResult.weight) {
				maxWeightResult = weightResult;//记录最优匹配结果
				matched = method;
			}
		}
		
		if (matched != null) {
			return new MethodInfo(obj, matched, maxWeightResult.args, scope);
		}
		
		// Second pass, only for methods whose last parameter is an array. Candidates rank by
		// prefix weight, then by more parameters, then by the score of the trailing elements.
		// Every surviving candidate has a weight above zero, so it beats the initial 0.
		int maxWeight = 0;
		int maxWeight_plen = 0;
		int maxWeight_varWeight = 0;
		Object[] matchedArgs = null;
		int len = args == null ? 0 : args.length;
		for (Method method : methods) {
			Object[] newArgs = null;
			int varWeight = 0;
			int plen = method.getParameterTypes().length;
			if (plen > 0 && method.getParameterTypes()[plen-1].isArray()) {  //参数最后一个元素
				int weight = 0;
				Class<?> varCls = method.getParameterTypes()[plen-1].getComponentType();
				// For a lone array parameter the weight is fixed at full_unit, and only the
				// elements are scored. With no arguments, newArgs holds an empty array.
				if (plen == 1) {  //只有一个可变参数
					weight = full_unit;
					if (len > 0) {
						Class<?>[] varClses = new Class[len];
						for (int i = 0; i < varClses.length; i++)
							varClses[i] = varCls;
						MatchResult varWeightResult = getMatchWeight(varClses, args);
						varWeight = varWeightResult == null ? 0 : varWeightResult.weight;
						if (varWeight == 0)
							continue;
						
						// Each argument is converted with js2java into a component-typed array,
						// e.g. ("a", "b") for f(String...) becomes the single argument
						// String[]{"a", "b"}.
						Object typedVarArgs = Array.newInstance(varCls, len);//注意修复成java类型数组
						for (int i = 0; i < args.length; i++) {
							Array.set(typedVarArgs, i, KJsType.js2java(args[i], varCls));
						}
						newArgs = new Object[] {typedVarArgs};
					} else {
						varWeight = full_unit;
						newArgs = new Object[] {Array.newInstance(varCls, 0)};
					}
				} else {
					// For f(int, String...) with (1, "a", "b"), the prefix [1] is scored, the tail
					// ["a", "b"] is scored against String, and the call gets [1, String[]{"a",
					// "b"}]. With (1) only, the array slot gets an empty array.
					if (len < plen - 1) //参数个数不足以匹配前面的固定参数
						continue;
					// Prefix values are taken raw from the call; the converted copy that scoring
					// may build is not kept.
					Class<?>[] preCls = new Class[plen - 1];
					System.arraycopy(method.getParameterTypes(), 0, preCls, 0, preCls.length);
					Object[] preArgs = new Object[preCls.length]; //将java类型替换到args的前面
					for (int i = 0; i < preCls.length; i++) //没有可变参数，则首先匹配前面的值
						preArgs[i] = args[i];
					MatchResult varWeightResult = getMatchWeight(preCls, preArgs);
					weight = varWeightResult == null ? 0 : varWeightResult.weight;
					if (weight == 0)
						continue;
					
					if (len >= plen) { //已经够给一个可变参数赋值了
						// Arguments from index plen-1 to the end form the variable part, scored
						// against the component type and then converted into a typed array.
						Object[] varArgs = new Object[len - plen + 1];
						System.arraycopy(args, plen - 1, varArgs, 0, varArgs.length);
						Class<?>[] varClses = new Class[varArgs.length];
						for (int i = 0; i < varClses.length; i++)
							varClses[i] = varCls;
						varWeightResult = getMatchWeight(varClses, varArgs);
						varWeight = varWeightResult == null ? 0 : varWeightResult.weight;
						if (varWeight == 0)
							continue;
						
						newArgs = new Object[plen];
						System.arraycopy(preArgs, 0, newArgs, 0, plen - 1);
						
						Object typedVarArgs = Array.newInstance(varCls, varArgs.length);//注意修复成java类型数组
						for (int i = 0; i < varArgs.length; i++) {
							Array.set(typedVarArgs, i, KJsType.js2java(varArgs[i], varCls));
						}
						newArgs[plen-1] = typedVarArgs;
					} else {
						// No trailing arguments: the array slot gets an empty array and the tail
						// counts as a full match.
						varWeight = full_unit;
						newArgs = new Object[plen];
						System.arraycopy(preArgs, 0, newArgs, 0, plen - 1);
						newArgs[plen-1] = Array.newInstance(varCls, 0);
					}
				}
				
				// Worked tie: for ("a", 1), f(Object...) and f(String, Object...) both weigh
				// 1,000,000, and f(String, Object...) wins on its larger parameter count.
				boolean b = weight > maxWeight;
				if (!b && weight == maxWeight) {
					b = plen > maxWeight_plen;
					if (!b && plen == maxWeight_plen) {
						b = varWeight > maxWeight_varWeight;
					}
				}
					
				if (b) {
					maxWeight = weight;
					maxWeight_plen = plen;
					maxWeight_varWeight = varWeight;
					matched = method;
					matchedArgs = newArgs;
				}
			}
		}
		
		if (matched != null) {
			return new MethodInfo(obj, matched, matchedArgs, scope);
		}
		return null;
	}

	/**
	 * Unwraps one level of InvocationTargetException, returns runtime exceptions unchanged and
	 * wraps anything else, Errors included, in KRuntimeException.
	 */
	public static RuntimeException wrapRuntimeException(Throwable e) {
		if (e instanceof InvocationTargetException)
			e = ((InvocationTargetException)e).getTargetException();
		if (e instanceof RuntimeException)
			return (RuntimeException)e;
		return new KRuntimeException(e);
	}
	
	private static class MatchResult {
		int weight; //匹配权重
		Object[] args; //匹配给予的参数
		MatchResult(int weight, Object[] args) {
			this.weight = weight;
			this.args = args;
		}
	}
	
	/**
	 * Scores the raw args first; on failure every arg is converted with js2java and retried, then
	 * retried again allowing array parameters. Whenever the retry ran, the returned args are the
	 * converted copy, so array matching never rewrites the caller's array. A zero score yields
	 * null.
	 */
	private static MatchResult getMatchWeight(Class<?>[] paramTypes, Object[] args) {
		Object[] retArgs = args;
		int w = doGetMatchWeight(paramTypes, args, false);
		if (w == 0 && args != null && args.length > 0) { //试着将args转成java类型再试一次
			Object[] newArgs = new Object[args.length];
			for (int i = 0, n = args.length; i < n; i++)
				newArgs[i] = KJsType.js2java(args[i]);
			w = doGetMatchWeight(paramTypes, newArgs, false);
			if (w == 0) w = doGetMatchWeight(paramTypes, newArgs, true);
			retArgs = newArgs;
		}
		return w == 0 ? null : new MatchResult(w, retArgs);
	}

	/**
	 * These cannot take null, so a null argument rules them out.
	 */
	private static boolean isNativePrimitive(Class<?> pcls) {
		return pcls == int.class || pcls == short.class || pcls == long.class
			|| pcls == float.class || pcls == double.class
			|| pcls == byte.class || pcls == char.class
			|| pcls == boolean.class;
	}
	
	private static int doGetMatchWeight(
			Class<?>[] paramTypes, Object[]
			args, //输出args 可能符合原类型，也可能是js2java转换过的
			boolean matchArray) { //是否匹配数组
		// Returns 0 when the counts differ and 100 for a call with no parameters and no arguments.
		int len = args == null ? 0 : args.length;
		if (paramTypes.length != len)
			return 0;
		if (len == 0)
			return unit;
		
		Class<?>[] argClasses = new Class[len];
		for (int i = 0; i < len; i++) {
			Object arg = args[i];
			argClasses[i] = (arg == null ? null : arg.getClass());
		}
		
		// Each argument adds a tier scaled by len: full 1,000,000·len, maybe 10,000·len, one unit
		// 100·len. With one argument an exact match adds 1,000,000, a conversion 10,000 and a
		// number-to-number match 100; two exact arguments total 4,000,000. Any failing argument
		// makes the whole result 0.
		int ret = 0;
		int full_dd = full_unit * len;
		int maybe_dd = unit * unit * len;
		int one_unit_dd = unit * len;
		for (int i = 0; i < len; i++) {
			Class<?> pcls = paramTypes[i];
			Class<?> argCls = argClasses[i];
			
			if (argCls == null) { //参数为null值匹配
				if (isNativePrimitive(pcls))
					return 0;
				ret += full_dd;
				continue; //如果参数为null，无法确认类型
			} else if (pcls.isEnum() && argCls == String.class) {
				ret += full_dd;
			} else if (pcls == argCls) {
				ret += full_dd;
			} else if (pcls.isAssignableFrom(argCls)) {
				// An Object parameter taking a non-Object argument loses 1, so on otherwise equal
				// scores an overload with a more specific type wins.
				ret += full_dd;
				//object类型
				if (pcls.isAssignableFrom(argCls) && pcls == Object.class && argCls != Object.class)
					ret--; //优先匹配非object
			// varArg match
			} else if (matchArray && pcls.isArray()) {
				// Only in the retry: an array argument passes when each element, after js2java, is
				// null for an object component, assignable, or numeric against a numeric
				// component, and is then replaced by a typed array; a single value of the
				// component type is wrapped into a one-element array. Both replacements write into
				// args.
				Class<?> cType = pcls.getComponentType();
				boolean matched = true;
				Object argValue = args[i];
				if (argValue == null) {
					if (isNativePrimitive(cType))
						matched = false;
				} else {
					if (argCls.isArray()) {
						int an = Array.getLength(argValue);
						Object obj;
						for (int j = 0; j < an; j++) {
							obj = KJsType.js2java(Array.get(argValue, j));
							if (obj == null && !isNativePrimitive(cType)
									|| obj != null && cType.isAssignableFrom(obj.getClass())
									|| obj != null && Number.class.isAssignableFrom(KObjectConverter.getObjectType(cType)) 
										&& Number.class.isAssignableFrom(KObjectConverter.getObjectType(obj.getClass()))) {
								continue;
							}
							matched = false;
							break;
						}
						if (matched) {
							Object argValueArray = Array.newInstance(cType, an);//修复成java类型的数组
							for (int j = 0; j < an; j++) {
								Array.set(argValueArray, j, KJsType.js2java(Array.get(argValue, j), cType));
							}
							args[i] = argValueArray;
						}
					} else {
						if (argValue == null && !isNativePrimitive(cType)	|| cType.isAssignableFrom(argValue.getClass())) {
							Object argValueArray = Array.newInstance(cType, 1);//转为数组大小为1的数组
							Array.set(argValueArray, 0, argValue);
							args[i] = argValueArray;
						} else {
							matched = false;
						}
					}
				}
				if (!matched)
					return 0;
				ret += full_dd;
			} else {
				// Compares wrapper types, so int and Integer count as equal.
				Class<?> original_pcls = pcls;
				Class<?> original_argCls = argCls;
				pcls = KObjectConverter.getObjectType(pcls); //转成包装类型再做匹配
				argCls = KObjectConverter.getObjectType(argCls); //转成包装类型再做匹配
				
				if (pcls == argCls) {
					ret += full_dd;
				} else if (pcls.isAssignableFrom(argCls)) {
					// Assignable only after boxing: 10,200·len when neither side is primitive,
					// otherwise a full match.
					if (!original_pcls.isPrimitive() && !original_argCls.isPrimitive())
						ret += maybe_dd + 2*one_unit_dd; //如果为object类型，则给出一定权重
					else
						ret += full_dd;
				} else if (pcls == String.class && argCls == Character.class) {
					ret += full_dd;
				} else if (pcls == Character.class && argCls == String.class) { //将string转成char
					// A String passes for a char only if it has exactly one character.
					if (((String)args[i]).length() != 1)
						return 0; //长度不为1则不匹配
					ret += full_dd;
				} else if (pcls.isInterface() && NativeObject.class.isAssignableFrom(argCls)) { //匹配object类型
					ret += maybe_dd + one_unit_dd; //如果为object类型，则给出一定权重
				} else if (NativeJavaObject.canConvert(args[i], original_pcls)) { //判断是否支持转换
					ret += maybe_dd;
				} else if (Number.class.isAssignableFrom(pcls) && Number.class.isAssignableFrom(argCls)) { //数字匹配
					ret += one_unit_dd;
				} else {
					return 0;
				}
				
				//object类型
				if (pcls.isAssignableFrom(argCls) && pcls == Object.class && argCls != Object.class)
					ret--; //优先匹配非object
			}
		}
		
		return ret;
	}
	
	private static void jsToJava(
			Class<?>[] paramTypes,
			Object[] args) { //输出args 可能符合原类型，也可能是js2java转换过的
		// Converts each arg in place to the type at the same position, so args must be no longer
		// than paramTypes.
		if (args == null || args.length == 0)
			return;
		int i = 0;
		for (Object arg : args) {
			args[i] = KJsType.js2java(arg, paramTypes[i]);
			i++;
		}
	}
	
}
