/*
 * Runs JavaScript through a KContext that begin creates once; exec, execName, call and validate
 * then work in it, and end closes it. Each exec or validate run wraps its work in context.onStart
 * and onStop and fires KExecutorListener callbacks at start, after each script, on error and at
 * stop. With a KDebugManager attached, the first debuggable script waits on a latch released by
 * debugStepStart and is handed to the debugger. A second latch lets the debugStepStart caller
 * block until exec has prepared a later debuggable script or the run has ended.
 */
package kd.bos.script.jsengine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.script.Initializer;
import kd.bos.script.ScriptContext;
import kd.bos.script.ScriptException;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptInfo;
import kd.bos.script.ScriptValidateResult;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.jsengine.debug.KDebugManager;
import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.script.jsengine.mate.KContextEnv;
import kd.bos.script.util.ScriptLookup;
import kd.bos.script.util.SimpleScriptInfo;
import kd.bos.util.ThreadLocals;

import org.mozilla.javascript.KVMBridge;
import org.mozilla.javascript.ScriptableObject;

public class KExecutor implements ScriptExecutor {
	//关闭时自动清除
	private static final AutoCloseable autoCloseable = () -> KContextEnv.exit();
	private static final ThreadLocal<AutoCloseable> thAutoCloseable
		= ThreadLocals.create(() -> autoCloseable);
	
	private ClassLoader classLoader;
	private boolean safeModel;

	private KContext context;
	private Initializer si;
	
	/**
	 * Set once by begin and never reset, so a second begin throws even after end.
	 */
	private AtomicBoolean begined = new AtomicBoolean(false);
	private List<KExecutorListener> listeners = new ArrayList<KExecutorListener>();
	/**
	 * Null until attachDebug; while it is null, exec evaluates every script with debugging masked.
	 */
	private KDebugManager dm = null;

	/**
	 * Released by debugStepStart; its count is one, so once released every later wait returns at
	 * once.
	 */
	private CountDownLatch cdDebugStepStart = new CountDownLatch(1);
	/**
	 * Created only when debugStepStart asks to wait; exec counts it down after preparing a
	 * debuggable script or when the run finishes.
	 */
	private CountDownLatch cdWaitForDebugStepStartted = null;
	
	public KExecutor(ClassLoader classLoader, boolean safeModel) {
		this.classLoader = classLoader;
		this.safeModel = safeModel;
		
		// Creates the per-thread value for the constructing thread; the returned value is not used
		// here.
		thAutoCloseable.get();
	}
	
	@Override
	public void init(Initializer si) {
		this.si = si;
	}
	
	public void addExecutorListener(KExecutorListener l) {
		listeners.add(l);
	}
	
	public boolean removeExecutorListener(KExecutorListener l) {
		return listeners.remove(l);
	}

	@Override
	public void begin() {
		// compareAndSet lets only the first caller through, across threads too.
		if (!begined.compareAndSet(false, true))
			throw new IllegalStateException("不能重复begin");
		// Registered before the context is built, so this executor is already current while
		// KContext.begin runs.
		ScriptExecutorFactory.setCurrentScriptExecutor(this);//设置当前ScriptExecutor
		context = KContext.begin(classLoader, safeModel, si);
	}
	
	private void checkBegin() {
		if (!begined.get())
			throw new IllegalStateException("尚未执行begin(执行步骤：begin--> exec/call -->end)。");
	}
	
	@Override
	public <T> T exec(String... scripts) {
		List<ScriptInfo> all = new ArrayList<ScriptInfo>();
		if (scripts != null) {
			// Scripts are numbered from 1, e.g. two strings become script infos 1 and 2.
			int i = 0;
			for (String script : scripts)
				all.add(new SimpleScriptInfo(++i, script));
		}
		return exec(all.toArray(new ScriptInfo[all.size()]));
	}

	@Override
	public <T> T exec(ScriptInfo... scriptInfos) {
		List<ScriptInfo> all = new ArrayList<ScriptInfo>();
		if (scriptInfos != null) {
			for (ScriptInfo scriptInfo : scriptInfos) {
				all.add(scriptInfo);
			}
		}
		// A null or empty list returns null before checkBegin, so this case needs no begin.
		if (all.size() == 0)
			return null;
		
		Object ret = null;
		checkBegin();
		try {
			context.onStart();
			
			fireOnStart();
			for (ScriptInfo scriptInfo : all) {
				if (scriptInfo == null || scriptInfo.getContent() == null)
					continue;
				// First debuggable script while the debugger is not booted: wait up to one hour
				// for debugStepStart, then bootDebug runs the script in place of evaluateString.
				// The await result is not checked, so after a timeout it boots anyway.
				if (dm != null && scriptInfo.debugable() && !dm.isDebugBooted()) {
					cdDebugStepStart.await(3600000, TimeUnit.MILLISECONDS);
					dm.bootDebug(scriptInfo, context.getScriptLookup());
				} else {
					try {
						// The mask is lifted in the finally under the same test, so it never
						// outlives this script.
						if (!scriptInfo.debugable() || dm == null) {
							context.maskDebug(true);//不需要调试，关闭调试。
						} else if (dm != null) {
							dm.resetForNextExecute();//需要调试，启动调试
							if (cdWaitForDebugStepStartted != null 
									&& cdWaitForDebugStepStartted.getCount() > 0)
								cdWaitForDebugStepStartted.countDown();
						}
						// Every script is evaluated in the same scope, and ret keeps only the last
						// script's result.
						ret = context.evaluateString(context.getScope(), 
								scriptInfo.getContent(), 
								scriptInfo.getName(), 1, context.getSecurityDomain());
					} finally {
						if (!scriptInfo.debugable() || dm == null)
							context.maskDebug(false);
					}
				}
				
				fireOnExecuted(scriptInfo);
			}
		} catch (Throwable e) {
			// context.onError may turn the failure into a result: a returned Throwable is
			// rethrown, Errors as they are and others through wrapRuntimeException, while any
			// other value becomes the return value.
			fireOnError(e);
			try {
				ret = context.onError(e);
				if (ret instanceof Throwable) {
					if (ret instanceof Error)
						throw (Error)ret;
					throw KRuntime.wrapRuntimeException((Throwable)ret);
				}
			} catch (Error t) {
				throw t;
			} catch (Throwable t) {
				throw KRuntime.wrapRuntimeException(t);
			}
		} finally {
			// Releases a waiting debugStepStart caller even when the run failed or reached no
			// debuggable script, so it does not wait the full hour.
			if (cdWaitForDebugStepStartted != null
					&& cdWaitForDebugStepStartted.getCount() > 0)
				cdWaitForDebugStepStartted.countDown();
			
			fireOnStop();
			context.onStop();
		}
		
		// Converted to a Java value only after onStop has run.
		ret = KJsType.js2java(ret);
		return (T)ret;
	}

	@Override
	public <T> T execName(String... scriptNames) {
		List<ScriptInfo> all = new ArrayList<ScriptInfo>();
		// Every name is resolved before any script runs, so one unknown name throws
		// ScriptException and nothing executes.
		if (scriptNames != null && scriptNames.length > 0) {
			ScriptLookup lookup = context.getScriptLookup();
			for (String scriptName : scriptNames) {
				ScriptInfo info = lookup.lookup(scriptName);
				if (info == null)
					throw new ScriptException("Script not found: " + scriptName);
				all.add(info);
			}
		}
		return exec(all.toArray(new ScriptInfo[all.size()]));
	}

	@Override
	public <T> T call(String name, Object... args) {
		// Unlike exec, call fires no listeners and no context onStart or onStop.
		checkBegin();
		// A dotted name such as a.b.f walks the scope: a is read from the scope, b from a, and f
		// is invoked on b.
		int p = name.lastIndexOf('.');
		if (p != -1) {
			String objsName = name.substring(0, p);
			String funcName = name.substring(p + 1);
			ScriptableObject obj = null;
			int i = 0;
			for (String objName : objsName.split("\\.")) {
				if (i == 0)
					obj = (ScriptableObject)context.getScope().get(objName);
				else {
					obj = (ScriptableObject)obj.get(objName);
				}
				i++;
			}
			
			Object ret = ScriptableObject.callMethod(obj, funcName, args == null ? new Object[0] : args);
			return (T)KJsType.js2java(ret);
		}
		
		// An undotted name must resolve to a ScriptFunction in the context; anything else throws
		// IllegalArgumentException.
		Object func = context.get(name);
		if (func instanceof ScriptFunction)
			return (T)KJsType.js2java(((ScriptFunction)func).call(args));
		throw new IllegalArgumentException("Function " + name + " not found.");
	}

	@Override
	public ScriptValidateResult validate(String script) {
		// Exceptions become an invalid result with their message instead of propagating; an Error
		// still propagates after the finally.
		final ScriptValidateResult ret = new ScriptValidateResult();
		checkBegin();
		try {
			context.onStart();
			
			fireOnStart();
			ScriptInfo scriptInfo = new SimpleScriptInfo(1, script);
			
			context.setValidateModel(true);//设置为校验模式
			// Compiled only, never evaluated.
			context.compileString( 
					scriptInfo.getContent(), 
					scriptInfo.getName(), 1, context.getSecurityDomain());
		
			ret.setValid(true);
			fireOnExecuted(scriptInfo);
		} catch(Exception e) {
			ret.setMessage(e.getMessage());
			ret.setValid(false);
			
			fireOnError(e);
			context.onError(e);
		} finally {
			// What the error collector gathered is copied into the result on success and failure
			// alike; validate mode is switched off here so later runs compile normally.
			KErrorCollector rpt = (KErrorCollector)context.getErrorReporter();
			rpt.fillToScriptValidateResult(ret);
			context.setValidateModel(false);
			
			fireOnStop();
			context.onStop();
		}
		return ret;
	}

	@Override
	public void end() {
		// Does nothing if begin was never called.
		if (!begined.get())
			return;
		// Decided by Rhino's enter count: at 1 this is the outermost level, so the debugger is
		// terminated and listeners get onEndContext before the context ends; above 1 only the
		// context ends; at 0 nothing happens.
		int c = KVMBridge.getEnterCount();
		if (c > 0) {
			if (c == 1) {
				if (dm != null) {
					dm.terminal();
				}
				onEndContext();
				if (context != null)
					context.end();
			} else {
				if (context != null)
					context.end();
			}
		}
	}

	@Override
	public ScriptContext getContext() {
		return context;
	}
	
	private void fireOnStart() {
		for (KExecutorListener l : listeners)
			l.onStart();
	}
	
	private void fireOnExecuted(ScriptInfo si) {
		for (KExecutorListener l : listeners)
			l.onExecuted(si);
	}
	
	private void fireOnError(Throwable e) {
		for (KExecutorListener l : listeners)
			l.onError(e);
	}
	
	private void fireOnStop() {
		for (KExecutorListener l : listeners)
			l.onStop();
	}
	
	private void onEndContext() {
		// Iterates a copy so a listener may remove itself during onEndContext.
		for (KExecutorListener l : new ArrayList<>(listeners))
			l.onEndContext();
	}

	public DebugManager attachDebug(String debugId) {
		// Only one debug manager per executor.
		if (dm != null)
			throw new IllegalStateException("已attachDebug");
		
		return dm = new KDebugManager(debugId, this);
	}

	/**
	 * With true, blocks for at most one hour until exec has prepared a debuggable script or the
	 * run has ended.
	 */
	public void debugStepStart(boolean waitForStartted) {
		if (waitForStartted) {
			// Created before the start latch is released, so exec finds it when it counts down.
			cdWaitForDebugStepStartted = new CountDownLatch(1);
		}
		cdDebugStepStart.countDown();
		if (waitForStartted) {
			try {
				cdWaitForDebugStepStartted.await(3600000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw KRuntime.wrapRuntimeException(e);
			}
		}
	}
	
}
