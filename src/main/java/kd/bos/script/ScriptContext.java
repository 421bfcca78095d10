package kd.bos.script;

import java.util.Set;

import kd.bos.script.util.ScriptLookup;

/**
 * 脚本运行上下文。
 * 
 * <p>
 * 用于加载脚本时要编译的必要的类和变量，可以多次动态编译与使用。
 * 
 * 比如有这种场景：
 * 有三个js脚本js1,js2,js3，其中js3会调用js1和js2，js1有外部依赖Class1和Var1，那么这些脚本可以这样组织和使用：
 * 
 * ScriptExecutor se = ScriptExecutor.create();
 * 
 * // 初始化上下文
 * 回调 -> {
 *     ScriptContext ctx = se.getContext();
 *     ctx.require("Class1");
 *     ctx.set("Var1", "xxx");
 * }
 * 
 * // 先执行js1
 * se.exec("js1");
 * // 再执行js2
 * se.exec("js2");
 * // 再执行js3
 * se.exec("js3");
 * // 调用js3中的函数
 * se.call("js3Func", params);
 * 
 * 
 */
public interface ScriptContext
{

	/**
	 * 指定脚本查找器。
	 * 
	 * @param scriptLookup
	 *            脚本查找器
	 */
	void setScriptLookup(ScriptLookup scriptLookup);

	/**
	 * 加载类和包，在脚本中可以直接访问。
	 * 
	 * @param className
	 *            类名，require的类，在脚本中可以直接访问。 比如java.util.*、 java.util.Set
	 */
	void require(String... className);

	/**
	 * 设置变量，在脚本中可以直接访问。
	 * 
	 * @param key
	 *            变量名
	 * @param value
	 *            值
	 */
	void set(String key, Object value);

	/**
	 * 设置常量，在脚本中可以直接访问。
	 * 
	 * <p>
	 * 需要脚本引擎的支持，不一定都支持。
	 * 
	 * @param key
	 *            常量名
	 * @param value
	 *            值
	 */
	void setConst(String key, Object value);

	/**
	 * 获取变量，获取脚本中的变量。
	 * 
	 * @param key
	 *            变量名
	 * @return 变量值
	 */
	<T> T get(String key);

	/**
	 * 设置变量提供者接口。
	 * 
	 * <p>
	 * 当脚本中变量未定义或无值时，可以动态获取和赋值。
	 * 参考用法：
	 * <pre>
	 *  ScriptExecutor se = ScriptExecutor.create();
	 *  se.getContext().setVarProvider((name, dft) -> {
	 *      // 返回变量值
	 *      return dft == null ? 0 : dft;
	 *  });
	 * </pre>
	 * @param varProvider
	 *            变量提供者
	 */
	void setVarProvider(VarProvider varProvider);

	/**
	 * 获取已定义的类。
	 * 
	 * @return 类清单
	 */
	Set<ScriptClassInfo> getDefinedClasses();
	
	/**
	 * 获取所有已定义的类。
	 * 包括上级定义的类。
	 * 
	 * @return 类清单
	 */
	Set<ScriptClassInfo> getAllDefinedClasses();
}
