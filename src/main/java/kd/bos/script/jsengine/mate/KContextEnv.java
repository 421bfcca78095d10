/*
 * Keeps per-thread sets of classes and user type mappings for the scripts running on that thread.
 * onBegin creates the environment at the outermost enter, and onEnd drops it at the outermost exit
 * before leaving the Rhino context. Nested begin/end pairs share the same environment. Calls must
 * pair with Context.enter, because onEnd performs the matching Context.exit.
 */
package kd.bos.script.jsengine.mate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.def.typemap.KSObjectTypeMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.KVMBridge;
import org.mozilla.javascript.Scriptable;

/**
 * 脚本上下文的运行环境：随线程上最外层的begin创建，随其end丢弃。 记录该上下文(作用域)中已定义的类与用户类型。
 */
public class KContextEnv {

	private static final ThreadLocal<KContextEnv> thEnv = new ThreadLocal<>();

	private final Set<Class<?>> definedSet = new HashSet<>();
	private final Set<Class<Scriptable>> exportedDyClsSet = new HashSet<>();
	private final Map<Class<?>, KSObjectTypeMap.KSObjectConstructor> userContructorMap = new HashMap<>();
	private final Map<Class<?>, Class<?>> userStandardTypeMap = new HashMap<>();

	/**
	 * 在Context.enter之后调用；首次进入上下文时建立新的环境。
	 */
	public static void onBegin(KContext context) {
		// A nested begin reuses the existing environment. At the outermost level, or when none
		// exists, a new one replaces any leftover from an earlier use of the thread.
		if (KVMBridge.getEnterCount() == 1 || thEnv.get() == null) {
			thEnv.set(new KContextEnv());
		}
	}

	/**
	 * 退出一层上下文；最外层退出时丢弃环境。
	 */
	public static void onEnd(KContext context) {
		// Checked before Context.exit, because the enter count still includes this level.
		if (KVMBridge.getEnterCount() == 1) {
			thEnv.remove();
		}
		Context.exit();
	}

	/**
	 * 线程结束时强制退出本线程所有层次的上下文。
	 */
	public static void exit() {
		// Drops the environment whatever the nesting depth, then lets KVMBridge leave the
		// contexts.
		thEnv.remove();
		KVMBridge.doExist();
	}

	public static KContextEnv getContextEnv() {
		KContextEnv env = thEnv.get();
		// Created on demand, so callers outside begin/end also get an environment. It stays on the
		// thread until onEnd or exit removes it.
		if (env == null) {
			env = new KContextEnv();
			thEnv.set(env);
		}
		return env;
	}

	public Set<Class<?>> getDefinedSet() {
		return definedSet;
	}

	public Set<Class<Scriptable>> getExportedDyClsSet() {
		return exportedDyClsSet;
	}

	public Map<Class<?>, KSObjectTypeMap.KSObjectConstructor> getUserContructorMap() {
		return userContructorMap;
	}

	public Map<Class<?>, Class<?>> getUserStandardTypeMap() {
		return userStandardTypeMap;
	}
}
