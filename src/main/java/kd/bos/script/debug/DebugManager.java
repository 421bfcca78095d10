/*
 * Defines a debug session over a script executor: breakpoints and watches keyed by script name,
 * start and termination state, and log messages. The static helpers are the entry points by debug
 * id. They bind a thread to a session, fetch or wait for a manager and its cache, and run
 * callables on the session's main or command thread. They do all of this by delegating to
 * KDebugManager and ScriptExecutorFactory.
 */
package kd.bos.script.debug;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.jsengine.debug.DebugMainThread;
import kd.bos.script.jsengine.debug.KDebugManager;
import kd.bos.script.jsengine.objects.LogMessage;

/**
 * 脚本引擎的调试器、调试管理器。
 *
 */
public interface DebugManager {
	
	static void setupThreadDebug(String debugId, DebugThreadType threadType) {
		ScriptExecutorFactory.setupThreadDebug(debugId, threadType);
	}
	
	static DebugManager getDebugManager(String debugId) {
		return KDebugManager.getDebugManager(debugId);
	}
	
	static DebugManager waitForDebugManager(String debugId) throws InterruptedException {
		return KDebugManager.waitForDebugManager(debugId);
	}
	
	static DebugCache getDebugCache(String debugId) {
		return KDebugManager.getDebugCache(debugId);
	}
	
	/**
	 * True only when this thread has a debug id bound and was registered as the main debug thread.
	 */
	static boolean currentIsDebugMainThread() {
		return ScriptExecutorFactory.getThreadDebugId() != null && ScriptExecutorFactory.getDebugThreadType() == DebugThreadType.main;
	}
	
	/**
	 * A session counts as alive while a manager is registered under its id; exit removes that
	 * manager.
	 */
	static boolean keepAlive(String debugId) {
		return KDebugManager.getDebugManager(debugId) != null;
	}
	
	/**
	 * Looks up a debug attach configuration by class name and calls its detachByDebugId. Any
	 * failure there, including the class being absent, is ignored, and the manager is removed in
	 * every case.
	 */
	static void exit(String debugId) {
		try {
			Object conf = Class.forName("kd.bos.dubbo.debug.conf.DebugAttachConf").getMethod("get").invoke(null);
			Method detachByDebugId = conf.getClass().getMethod("detachByDebugId", String.class);
			detachByDebugId.invoke(conf, debugId);
		} catch(Exception e) {
			// don't care!
		} finally {
			KDebugManager.removeDebugManager(debugId);
		}
	}
	
	/**
	 * The wrapper lets the supplier's description be built lazily and reported through
	 * CallableWithInfo.toString.
	 */
	static <T> T runAtDebugCmdThread(String debugId, Callable<T> callable, Supplier<String> callableInfoSupplier) throws Exception {
		return KDebugManager.runAtDebugCmdThread(debugId, new CallableWithInfo<>(callable, callableInfoSupplier));
	}
	
	static <T> T runAtDebugMainThread(String debugId, Callable<T> mainThreadCallable, Supplier<String> callableInfoSupplier) throws Exception {
		return KDebugManager.runAtDebugMainThread(debugId, new CallableWithInfo<>(mainThreadCallable, callableInfoSupplier), false);
	}
	
	/**
	 * Same call as runAtDebugMainThread, except the final flag passed to KDebugManager is true.
	 */
	static <T> T inspectAtDebugMainThread(String debugId, Callable<T> mainThreadCallable, Supplier<String> callableInfoSupplier) throws Exception {
		return KDebugManager.runAtDebugMainThread(debugId, new CallableWithInfo<>(mainThreadCallable, callableInfoSupplier), true);
	}
	
	static DebugMainThread getDebugMainThread(String debugId) {
		return KDebugManager.getDebugMainThread(debugId);
	}

	/**
	 * 获取脚本执行器。
	 * 
	 * @return 脚本执行器
	 */
	ScriptExecutor getScriptExecutor();

	/**
	 * 获取脚本调试器。
	 * 
	 * @return 脚本调试器
	 */
	DebugExecutor getDebugExecutor();

	/**
	 * 开始调试。
	 */
	void start();
	
	/**
	 * 开启调试流程，不返回结果。
	 * */
	void startup();
	
	/**
	 * 开启调试流程，并返回调试首步结果。
	 * */
	DebugResult startupThenGet();
	
	/**
	 * 当前是否已开启调试。
	 * */
	boolean isStarted();
	
	/**
	 * 当前是否已停止调试。
	 * */
	boolean isTerminaled();

	/**
	 * 添加脚本与行码断点。
	 * 
	 * @param scriptName 脚本名
	 * @param lineNo 行号
	 */
	void addBreakPoint(String scriptName, int... lineNo);

	/**
	 * 移除脚本与行码断点。
	 * 
	 * @param scriptName 脚本名
	 * @param lineNo 行号
	 */
	void removeBreakPoint(String scriptName, int... lineNo);

	/**
	 * 在脚本中设置断点。
	 * 
	 * @param scriptName 脚本名
	 * @param lineNo 行号
	 */
	void setBreakPoint(String scriptName, int... lineNo);

	/**
	 * 清理脚本的所有断点。
	 * 
	 * @param scriptName 脚本名
	 */
	void clearBreakPoints(String scriptName);

	/**
	 * 清理所有断点。
	 */
	void clearAllBreakPoints();
	
	/**
	 * 断点调试开关
	 */
	void skipAllBreakpoints(boolean skip);

	/**
	 * 添加脚本监控点。
	 * 
	 * @param scriptName 脚本名
	 * @param expr 表达式
	 */
	void addWatch(String scriptName, String expr);

	/**
	 * 移除脚本监控点。
	 * 
	 * @param scriptName 脚本名
	 * @param expr 表达式
	 */
	void removeWatch(String scriptName, String expr);

	/**
	 * 清理脚本的所有监控点。
	 * 
	 * @param scriptName 脚本名
	 */
	void clearWatches(String scriptName);

	/**
	 * 清理所有监控点。
	 * 
	 */
	void clearAllWatches();
	
	/**
	 * 获取日志内容。
	 * 
	 * @return 日志消息
	 */
	List<LogMessage> getLogMessages();
}
