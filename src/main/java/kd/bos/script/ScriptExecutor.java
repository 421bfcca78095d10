package kd.bos.script;

/**
 * 定义脚本执行引擎。
 *
 */
public interface ScriptExecutor {

	/**
	 * 执行初始化。
	 * 
	 * @param initializer 初始化参数
	 */
	void init(Initializer initializer);

	/**
	 * 开启一个脚本执行。
	 */
	void begin();

	/**
	 * 执行脚本。
	 * 
	 * @param script 脚本内容
	 * @return 脚本返回对象
	 */
	<T> T exec(String... script);
	
	/**
	 * 执行脚本。
	 * 
	 * @param script 脚本信息
	 * @return 脚本返回对象
	 */
	<T> T exec(ScriptInfo... script);
	
	/**
	 * 执行一个命名的脚本。
	 * 
	 * @param name 脚本名
	 * @return 脚本返回对象
	 */
	<T> T execName(String... name);

	/**
	 * 调用一个脚本函数。
	 * 
	 * @param function 脚本函数名
	 * @param args 函数调用参数
	 * @return 脚本返回对象
	 */
	<T> T call(String function, Object... args);

	/**
	 * 校验脚本有无语法问题，不执行。
	 * 
	 * @param script 脚本内容
	 * @return 脚本校验结果
	 */
	ScriptValidateResult validate(String script);

	/**
	 * 获取Runner的脚本上下文。
	 * 
	 * @return 脚本上下文
	 */
	ScriptContext getContext();

	/**
	 * 关闭当前执行。
	 */
	void end();

	/**
	 * 创建一个新的_ScriptExecutor_实例。
	 * <p>
	 * 	即使当前线程已存在一个实例，本调用也总是返回一个新的实例。
	 * @return 新创建的脚本执行器
	 */
	static ScriptExecutor create() {
		// Always builds a fresh non-safe executor, even when one is already bound to the current
		// thread.
		ScriptExecutor se = ScriptExecutorFactory.create(false);
		// The sequence advances on every call, even when tracing is off, because the message is
		// built before track checks the switch.
		ScriptTracker.track("No.+"+ScriptTracker.scriptExecutorSeq()+"**********************************create ScriptExecutor=#" + se);
		return se;
	}
	
	/**
	 * 获取或创建一个_ScriptExecutor_实例。
	 * <p>
	 * 	如果当前线程不存在实例，则创建一个新实例。否则返回当前实例的代理：代理的init在begin时执行，end对当前实例不起作用。
	 * @return 获得或创建的的脚本执行器
	 */
	static ScriptExecutor getOrCreate() {
		// When the thread already has an executor this returns a proxy, so end on the result never
		// ends the bound executor.
		ScriptExecutor se = ScriptExecutorFactory.getOrCreate();
		ScriptTracker.track("No.+"+ScriptTracker.scriptExecutorSeq()+"**********************************getOrCreate ScriptExecutor=#" + se);
		return se;
	}
}
