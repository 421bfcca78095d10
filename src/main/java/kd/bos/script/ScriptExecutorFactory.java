/*
 * Creates script executors and keeps one current executor per thread. Every create overload ends
 * in create(ScriptType, boolean), which builds a KExecutor. When debugging is enabled and the
 * thread carries a debug id, that executor is attached to the debug session. getOrCreate reuses
 * the executor that setCurrentScriptExecutor stored for the thread and wraps it in a proxy. The
 * removal methods drop that per-thread state together with the debug id.
 */
package kd.bos.script;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.script.debug.DebugConfig;
import kd.bos.script.debug.DebugThreadType;
import kd.bos.script.jsengine.KContextFactory;
import kd.bos.script.jsengine.KExecutor;
import kd.bos.script.jsengine.debug.DebugIdThread;
import kd.bos.script.util.ScriptType;
import kd.bos.script.util.ThreadLocalEx;

import org.mozilla.javascript.KVMBridge;

/**
 * 脚本执行器工厂。
 *
 */

public class ScriptExecutorFactory {

	/**
	 * Executor registered for the current thread; getOrCreate returns a proxy over it instead of
	 * building a new one.
	 */
	private static final ThreadLocalEx<ScriptExecutor> thScriptExecutor = new ThreadLocalEx<>();
	private static final AtomicLong executorSeq = new AtomicLong();
	private static final boolean useSeparatedClassLoader = false;
	

	/**
	 * Uses the thread context class loader, and falls back to this class's own loader when that is
	 * null.
	 */
	private static ClassLoader getAppClassLoader() {
		ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		return ccl == null ? ScriptExecutorFactory.class.getClassLoader() : ccl;
	}

	/**
	 * 创建执行器，非安全模式。
	 * 
	 * @return 脚本执行器
	 */
	static ScriptExecutor create() {
		return create(false);
	}

	/**
	 * 创建执行器。
	 * 
	 * @param safeMode 是否要求安全
	 * @return 脚本执行器
	 */
	static ScriptExecutor create(boolean safeMode) {
		return create(ScriptType.JAVASCRIPT, safeMode);
	}

	/**
	 * 创建执行器，非安全模式。
	 * 
	 * @param scriptType 脚本类型
	 * @return 脚本执行器
	 */
	static ScriptExecutor create(ScriptType scriptType) {
		return create(scriptType, false);
	}

	/**
	 * 创建执行器。
	 * 
	 * @param scriptType 脚本类型
	 * @param safeMode 是否要求安全
	 * @return 脚本执行器
	 */
	static ScriptExecutor create(ScriptType scriptType, boolean safeMode) {
		// A null type is treated as JavaScript; any other type reaches the default branch and
		// throws.
		if (scriptType == null)
			scriptType = ScriptType.JAVASCRIPT;
		switch (scriptType) {
		case JAVASCRIPT:

			ScriptExecutor executor = new KExecutor(getAppClassLoader(),safeMode);
			return __onCreate(executor);
		default:
			throw new UnsupportedOperationException("Not supported: " + scriptType);
		}
	}
	
	static {
		// Runs once when the class is initialised, so the context factory is set up before any
		// executor is built.
		KContextFactory.init();
	}
	
	private static ScriptExecutor __onCreate(ScriptExecutor executor) {
		// Attaching needs both the global debug switch and a debug id bound to this thread. The
		// cast holds because create builds only KExecutor instances.
		if(DebugConfig.isDebugEnabled()) {
			String debugId = DebugIdThread.getDebugId();
			if(debugId != null) {
				((KExecutor)executor).attachDebug(debugId);
			}
		}
		return executor;
	}
	
	public static void setupThreadDebug(String debugId, DebugThreadType threadType) {
		DebugIdThread.set(debugId, threadType);
	}
	
	public static void clearThreadDebug(String debugId) {
		DebugIdThread.remove();
	}
	
	public static String getThreadDebugId() {
		return DebugIdThread.getDebugId();
	}
	
	public static DebugThreadType getDebugThreadType() {
		return DebugIdThread.getDebugThreadType();
	}

	public static ScriptExecutor getCurrentScriptExecutor() {
		return thScriptExecutor.get();
	}

	public static void setCurrentScriptExecutor(ScriptExecutor scriptExecutor) {
		thScriptExecutor.set(scriptExecutor);
	}

	public static void removeCurrentScriptExecutor() {
		// Both branches clear the executor and the debug id. The traced branch also logs each
		// other thread still holding an executor.
		if (ScriptTracker.on()) {
			Thread currentThread = Thread.currentThread();
			ScriptExecutor currentScriptExecutor = thScriptExecutor.get();
			ScriptTracker.track("removeCurrentScriptExecutor currentThread=" + currentThread);
			ScriptTracker.track("removeCurrentScriptExecutor thScriptExecutor=#" + currentScriptExecutor);
			thScriptExecutor.remove();
			DebugIdThread.remove();
			ScriptTracker.track("检查thScriptExecutor中ScriptExecutor线程对象(若无并发则应为0)=" + thScriptExecutor.keys().size());
			int i = 0;
			for (Thread t : thScriptExecutor.keys()) {
				i++;
				ScriptTracker.track(i + " " + t + "=#" + thScriptExecutor.get(t));
				ScriptTracker.track(i + " 同线程=" + (currentThread == t));
				if (currentScriptExecutor != null)
					ScriptTracker.track(i + " 同ScriptExecutor=" + (thScriptExecutor.get(t) == currentScriptExecutor));
			}
		} else {
			thScriptExecutor.remove();
			DebugIdThread.remove();
		}
	}
	
	/**
	 * 根据调试id移除ScriptExecutor对象。
	 */
	public static void removeScriptExecutorByDebug(String debugId) {
		// For the thread handed to the callback, drops that thread's executor and passes the
		// thread to KVMBridge.doExist.
		DebugIdThread.remove(debugId, t -> {
			thScriptExecutor.remove(t);
			KVMBridge.doExist(t);
			return null;
		});
	}

	static ScriptExecutor getOrCreate() {
		ScriptExecutor executor = getCurrentScriptExecutor();
		if (executor == null)
			return create();

		// Forwards every call except init, begin, end and endAll to the stored executor.
		return (ScriptExecutor) Proxy.newProxyInstance(ScriptExecutor.class.getClassLoader(),
				executor.getClass().getInterfaces(), new InvocationHandler() {
					private Initializer initializer;

					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String methodName = method.getName();
						switch (methodName) {
						case "init":
							// The initializer is held, not run, until begin; a later init replaces
							// it.
							initializer = (Initializer) args[0];
							return null;
						case "begin":
							// Runs the held initializer once against the shared context, then
							// clears it so a second begin does nothing.
							if (initializer != null) {
								initializer.init(executor.getContext());
								initializer = null;
							}
							return null;
						// Ignored, so ending through the proxy leaves the thread's executor open.
						case "end":
						case "endAll":
							return null;
						default:
							try {
								return method.invoke(executor, args);
							} catch (InvocationTargetException e) {
								// Unwraps the reflection wrapper so callers see the executor's own
								// exception.
								throw e.getCause();
							}
						}
					}
				});
	}
}
