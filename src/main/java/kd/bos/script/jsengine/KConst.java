/*
 * Fixed settings shared by the script engine. The defaults that the KContext constructor passes to
 * setLimit are a 600000 ms (10 minute) run timeout, a 3600000 ms (one hour) debug timeout,
 * 100000000 instructions, and an instruction-observer callback every 100000 instructions. The
 * remaining constants are the definition files read on every init and the reserved names used for
 * engine-defined objects and functions. An optimization level of -1 makes Rhino interpret scripts
 * instead of compiling them to classes.
 */
package kd.bos.script.jsengine;

public class KConst {
	public static final String version = "K-SDK V0.1";

	// 脚本优化级别，-1 为解释执行
	public static final int scriptOptimizationLevel = -1;
	// 指令观察阈值
	public static final int instructionObserverThreshold = 100000;
	// 默认最大运行100M指令集
	public static final int max_instructions = 100000000;
	// 默认超时
	public static final long timeOut = 60 * 10 * 1000;
	// 调试模式超时时间较长
	public static final long debugTimeOut = 60 * 60 * 1000;

	public static final String script_source_name = "KScript";
	/**
	 * KContext.init passes this list of classes to defineInitClasses as inner classes. The next
	 * file holds name/class pairs that defineInitObjects turns into constants.
	 */
	public static final String sdk_script_class_file = "/conf/kscript_define_class.conf";
	public static final String sdk_script_const_file = "/conf/kscript_define_object.conf";

	// rhino对象生成的类名称前缀
	public static final String object_name_dynamicclass_prefix = "__SDK_GEN__";
	// 系统内置对象前缀
	private static final String engine_object_name_prefix = "__SDK_CONST__";
	// 引擎对象及函数
	public static final String object_name_namespace = engine_object_name_prefix + "namespace";
	/**
	 * These names are built by concatenation, so each one is the private prefix followed by a
	 * short suffix, for example the prefix plus "object". BigDecimal is a plain global name
	 * without the prefix.
	 */
	public static final String object_name_scriptable_object = engine_object_name_prefix + "object";
	public static final String object_name_console = engine_object_name_prefix + "console";
	public static final String object_name_bigdecimal = "BigDecimal";
	// 引擎内置特殊对象函数名
	public static final String object_function_constructor = "constructor";
	public static final String object_function_getclassname = "getClassName";
	public static final String object_function_getnamespace = "getNamespace";
	public static final String object_function_getnativeclass = "getNativeClass";
	// 允许非继承KSDK的java对象
	public static final String allow_non_ksobject_rhino_prefix = "org.mozilla.javascript.";
	public static final String allow_non_ksobject_proxy_prefix = "com.sun.proxy.";
}
