package kd.bos.script.debug;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * 调试执行器支持。
 *
 */
public interface DebugExecutor {

	/**
	 * 停止。
	 * 
	 * @return 停止结果
	 */
	DebugResult stop();

	/**
	 * Step over.
	 * 
	 * @return 后续步骤结果
	 */
	DebugResult stepOver();

	/**
	 * Step into.
	 * 
	 * @return 后续步骤结果
	 */
	DebugResult stepInto();

	/**
	 * Step out.
	 * 
	 * @return 后续步骤结果
	 */
	DebugResult stepOut();

	/**
	 * 运行到下一个断点
	 * 
	 * @return 后续结果
	 */
	DebugResult resume();

	/**
	 * 运行到某行。
	 * 
	 * @param line 行号
	 * @return 运行结果
	 */
	DebugResult runToLine(int line);

	/**
	 * 是否在断点位置。
	 * 
	 * @param atOrOut 出断点算在断点内
	 * @return 调试结果
	 */
	DebugResult getAtBreakPoint(boolean atOrOut);

	/**
	 * 获取变量。
	 * 
	 * @return 返回变量
	 */
	DebugResult getVariables();

	/**
	 * 获取watches。
	 * 
	 * @return 返回watches
	 */
	DebugResult getWatches();

	/**
	 * Evaluate an expression under current debugger.
	 * @param expr 表达式
	 * @return 其值
	 */
	DebugResult evaluate(String expr);

	/**
	 * 在调试中执行查看逻辑。
	 * 
	 * @param obj 查看逻辑
	 * @param type 描述信息提供者
	 * @return 查看结果
	 */
	<V> V inspect(Callable<V> obj, Supplier<String> type);

	/**
	 * 设置断点。
	 * 
	 * @param lineNo 行号
	 */
	void setBreakPoint(int[] lineNo);
	
	/**
	 * 添加断点。
	 * 
	 * @param lineNo 行号
	 */
	void addBreakPoint(int[] lineNo);

	/**
	 * 删除断点。
	 * 
	 * @param lineNo 行号
	 */
	void removeBreakPoint(int[] lineNo);

	/**
	 * 清理所有断点。
	 */
	void clearBreakPoints();

	/**
	 * 添加监控点。
	 * 
	 * @param expr 表达式
	 */
	void addWatch(String... expr);

	/**
	 * 设置监控点。
	 * 
	 * @param expr 表达式
	 */
	void setWatch(String... expr);

	/**
	 * 移除监控点。
	 * 
	 * @param expr 表达式
	 */
	void removeWatch(String... expr);

	/**
	 * 清理所有监控点。
	 */
	void clearWatches();

}
