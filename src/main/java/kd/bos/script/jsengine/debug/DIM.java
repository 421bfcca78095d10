/*
 * Rhino debugger that can stop scripts at breakpoints, on steps, and on entry, return, exceptions
 * or debugger statements. attachTo installs a listener that gives each new Context this debugger,
 * its own ContextData call stack and interpreted mode. Top-level compiled scripts are registered
 * as SourceInfo by source name, and getFrame hands out a StackFrame per call for them. The frame
 * hooks call interrupted on the script thread, which runs the GuiCallback. If the callback marks
 * the frame paused, the thread blocks on monitor until another thread calls setReturnValue or
 * dispose. The command then becomes step settings in ContextData, which the next onLineChange
 * reads.
 */
package kd.bos.script.jsengine.debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeCall;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * 脚本调试器：挂接到ContextFactory后，为其创建的上下文提供Rhino调试接口。
 * 在断点、单步、进入/返回/异常处中断脚本线程并回调GuiCallback；回调暂停后，由命令线程通过setReturnValue决定后续走向。
 */
public class DIM implements Debugger {

	// setReturnValue的取值：0 step over, 1 step into, 2 step out, 3 go, 5 stop, 6 resume
	private static final int STEP_OVER = 0;
	private static final int STEP_INTO = 1;
	private static final int STEP_OUT = 2;
	private static final int GO = 3;
	/**
	 * Any other value, including GO and 6, reaches the default branch in interrupted.
	 */
	private static final int EXIT = 5;

	// 帧未被回调暂停时的断点行号
	private static final int NOT_PAUSED = Integer.MIN_VALUE;

	/**
	 * Shared with the owner. When it is true, breakpoints are ignored, but pending steps,
	 * break-on-enter/return/exception and debugger statements still stop.
	 */
	private final AtomicBoolean skipAll;
	private ContextFactory contextFactory;
	/**
	 * Sets up only contexts created after attachTo. Level -1 means interpreted mode, which Rhino
	 * needs to call debug frames.
	 */
	private final ContextFactory.Listener listener = new ContextFactory.Listener() {
		@Override
		public void contextCreated(Context cx) {
			cx.setDebugger(DIM.this, new ContextData());
			cx.setGeneratingDebug(true);
			cx.setOptimizationLevel(-1);
		}

		@Override
		public void contextReleased(Context cx) {
		}
	};

	private volatile GuiCallback callback;
	private KScopeProvider scopeProvider;
	private volatile boolean breakOnEnter;
	private volatile boolean breakOnExceptions;
	private volatile boolean breakOnReturn;
	private volatile boolean disposed;

	private final Map<String, SourceInfo> sourceMap = new ConcurrentHashMap<>();
	/**
	 * Lets only one script thread be inside an interrupt at a time, so interruptedFrame and
	 * returnValue refer to a single paused frame.
	 */
	private final Object interruptLock = new Object();
	private final Object monitor = new Object();
	/**
	 * -1 means no command yet. It is read and written only under monitor.
	 */
	private int returnValue = -1;
	/**
	 * Non-null only while interrupted runs for this frame. eval reads it from inside the callback.
	 */
	private volatile StackFrame interruptedFrame;

	public DIM(AtomicBoolean skipAll) {
		this.skipAll = skipAll;
	}

	public void attachTo(ContextFactory factory) {
		this.contextFactory = factory;
		factory.addListener(listener);
	}

	/**
	 * 脱离ContextFactory；仍在等待命令的脚本线程被放行。
	 */
	public void dispose() {
		// Contexts that were already set up keep this debugger. The disposed flag below makes
		// their hooks return at once.
		if (contextFactory != null) {
			contextFactory.removeListener(listener);
			contextFactory = null;
		}
		synchronized (monitor) {
			// Set under monitor together with notifyAll, so a thread waiting in interrupted wakes
			// up and sees it.
			disposed = true;
			monitor.notifyAll();
		}
	}

	public void setGuiCallback(GuiCallback callback) {
		this.callback = callback;
	}

	public void setScopeProvider(KScopeProvider scopeProvider) {
		this.scopeProvider = scopeProvider;
	}

	public void setBreakOnEnter(boolean breakOnEnter) {
		this.breakOnEnter = breakOnEnter;
	}

	public void setBreakOnExceptions(boolean breakOnExceptions) {
		this.breakOnExceptions = breakOnExceptions;
	}

	public void setBreakOnReturn(boolean breakOnReturn) {
		this.breakOnReturn = breakOnReturn;
	}

	public void setReturnValue(int returnValue) {
		synchronized (monitor) {
			// Wakes the paused script thread. A value set while no frame is waiting is overwritten
			// by the reset in the next interrupt.
			this.returnValue = returnValue;
			monitor.notifyAll();
		}
	}

	@Override
	public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) {
		// Nested functions are skipped here. SourceInfo gathers their lines from the top-level
		// script, and they share its source name.
		if (!fnOrScript.isTopLevel()) {
			return;
		}
		SourceInfo sourceInfo = new SourceInfo(source, fnOrScript);
		// A later compile under the same source name replaces the entry with a new SourceInfo, so
		// breakpoints set on the old one no longer apply.
		sourceMap.put(sourceInfo.url, sourceInfo);
		GuiCallback cb = callback;
		if (cb != null) {
			cb.onRegist(sourceInfo);
		}
	}

	@Override
	public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
		SourceInfo sourceInfo = sourceMap.get(fnOrScript.getSourceName());
		if (sourceInfo == null) {
			// Returning null lets Rhino run this script without debug hooks.
			return null;
		}
		// A new frame for each call. It shares the context's ContextData, so the step and depth
		// checks see the whole call stack.
		return new StackFrame(this, (ContextData) cx.getDebuggerContextData(), sourceInfo);
	}

	/**
	 * 中断脚本线程：回调暂停该帧时，等待命令线程给出后续动作；回调直接返回时脚本继续运行。
	 */
	private void interrupted(Context cx, StackFrame frame, Throwable scriptException) {
		GuiCallback cb = callback;
		if (cb == null || disposed) {
			return;
		}
		// Locks are always taken in the order interruptLock then monitor. setReturnValue and
		// dispose take only monitor, so they can run while a script thread waits.
		synchronized (interruptLock) {
			synchronized (monitor) {
				// Clears any command left over from an earlier pause, so the wait below only
				// accepts a command given for this pause.
				returnValue = -1;
			}
			// The callback signals a pause by calling setBreakPointLineNumber on the frame. If it
			// does not, the action stays GO and the script runs on without waiting.
			frame.breakPointLineNumber = NOT_PAUSED;
			interruptedFrame = frame;
			try {
				cb.enterInterrupt(frame, Thread.currentThread().toString(),
						scriptException == null ? null : scriptException.toString());
				int action = GO;
				if (frame.breakPointLineNumber != NOT_PAUSED) {
					synchronized (monitor) {
						// Waits until a command arrives or the debugger is disposed. A thread
						// interrupt restores the flag and stops waiting; with no command the
						// script resumes as GO.
						while (returnValue == -1 && !disposed) {
							try {
								monitor.wait();
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
								break;
							}
						}
						if (returnValue != -1) {
							action = returnValue;
						}
					}
				}
				ContextData contextData = frame.contextData;
				switch (action) {
				case STEP_OVER:
					contextData.breakNextLine = true;
					// Stops at the next line whose stack depth is at most the current one. For
					// example, with 2 frames it stops in this frame or its caller, but not inside
					// a function called from here.
					contextData.stopAtFrameDepth = contextData.frames.size();
					break;
				case STEP_INTO:
					contextData.breakNextLine = true;
					// -1 disables the depth check, so the very next line at any depth stops,
					// including one inside a called function.
					contextData.stopAtFrameDepth = -1;
					break;
				case STEP_OUT:
					// At depth 1 there is no caller, so no step is set and the script runs on.
					// With 3 frames it stops at the first line at depth 2 or less.
					if (contextData.frames.size() > 1) {
						contextData.breakNextLine = true;
						contextData.stopAtFrameDepth = contextData.frames.size() - 1;
					}
					break;
				case EXIT:
					// Thrown out of the debug hook to end the script. onExceptionThrown skips this
					// type, so ending does not cause another stop.
					throw new KAbortException("脚本调试已终止。");
				default:
					// go and resume run on to a breakpoint: a step still pending from before this stop is dropped
					contextData.breakNextLine = false;
					break;
				}
			} finally {
				// Cleared even when the callback or EXIT throws, so a later eval falls back to the
				// scope provider.
				interruptedFrame = null;
			}
		}
	}

	/**
	 * 在脚本线程上求值表达式：inFrame为true时使用当前中断帧的作用域，否则（或没有中断帧时）使用作用域提供者的作用域。
	 * 求值期间不触发调试。
	 */
	public Object eval(String expr, boolean inFrame) {
		// Read once, so the check and the use refer to the same frame even if the pause ends
		// meanwhile.
		StackFrame frame = interruptedFrame;
		Scriptable scope;
		Scriptable thisObj;
		if (inFrame && frame != null) {
			scope = frame.scope;
			thisObj = frame.thisObj;
		} else {
			// With no paused frame, or when inFrame is false, scopeProvider must already be set.
			scope = scopeProvider.getScope();
			thisObj = scope;
		}
		// Precondition: the calling thread must have an entered Context, such as the paused script
		// thread inside the callback.
		Context cx = Context.getCurrentContext();
		Debugger savedDebugger = cx.getDebugger();
		Object savedContextData = cx.getDebuggerContextData();
		boolean savedGeneratingDebug = cx.isGeneratingDebug();
		int savedOptimizationLevel = cx.getOptimizationLevel();
		// With the debugger removed, the expression cannot hit breakpoints, register a source or
		// re-enter interrupted.
		cx.setDebugger(null, null);
		cx.setGeneratingDebug(false);
		cx.setOptimizationLevel(-1);
		try {
			Script script = cx.compileString(expr, "", 0, null);
			// call is used instead of exec so thisObj can differ from the scope when a paused
			// frame supplies it.
			return ((Callable) script).call(cx, scope, thisObj, ScriptRuntime.emptyArgs);
		} finally {
			// Restored in finally, so a compile or runtime error in the expression still leaves
			// the context's debug setup as it was.
			cx.setOptimizationLevel(savedOptimizationLevel);
			cx.setGeneratingDebug(savedGeneratingDebug);
			cx.setDebugger(savedDebugger, savedContextData);
		}
	}

	public Object[] getObjectIds(Object object) {
		// Values that are not scriptable, and undefined, have no ids, so an empty array is
		// returned.
		if (!(object instanceof Scriptable) || object == Undefined.instance) {
			return Context.emptyArgs;
		}
		if (object instanceof ScriptableObject) {
			// getAllIds also lists non-enumerable properties, which getIds leaves out.
			return ((ScriptableObject) object).getAllIds();
		}
		return ((Scriptable) object).getIds();
	}

	public Object getObjectProperty(Object object, Object id) {
		// Precondition: object must be Scriptable, normally an object whose ids came from
		// getObjectIds.
		Scriptable scriptable = (Scriptable) object;
		Object result;
		if (id instanceof Number) {
			// Numeric ids are read as array indexes. For example, id 2.0 reads index 2.
			result = ScriptableObject.getProperty(scriptable, ((Number) id).intValue());
		} else {
			result = ScriptableObject.getProperty(scriptable, String.valueOf(id));
		}
		// A missing property becomes undefined, so callers never see NOT_FOUND.
		return result == Scriptable.NOT_FOUND ? Undefined.instance : result;
	}

	public String objectToString(Object object) {
		if (object == Undefined.instance) {
			return "undefined";
		}
		if (object == null) {
			return "null";
		}
		if (object instanceof NativeCall) {
			// Activation objects are shown as fixed text and are not converted by
			// Context.toString.
			return "[object Call]";
		}
		return Context.toString(object);
	}

	/**
	 * 一个上下文的调试状态：调用栈与单步设置。
	 */
	private static class ContextData {
		/**
		 * Call stack for one Context, touched only by the thread running that context. The last
		 * element is the current frame.
		 */
		final List<StackFrame> frames = new ArrayList<>();
		boolean breakNextLine;
		/**
		 * -1 means no depth limit for the pending step.
		 */
		int stopAtFrameDepth = -1;
		/**
		 * Rhino reports a propagating exception once per frame it leaves. Keeping the last one
		 * handled makes it stop only at the first frame.
		 */
		Throwable lastProcessedException;
	}

	/**
	 * 一段已编译脚本的源信息：可设断点的行与断点标记（按行号索引）。
	 */
	public static class SourceInfo {
		final String url;
		final boolean[] breakableLines;
		final boolean[] breakpoints;

		SourceInfo(String source, DebuggableScript script) {
			this.url = script.getSourceName();
			List<int[]> lineArrays = new ArrayList<>();
			collectLines(script, lineArrays);
			int maxLine = 0;
			for (int[] lines : lineArrays) {
				for (int line : lines) {
					maxLine = Math.max(maxLine, line);
				}
			}
			// Sized one past the highest line so it can be indexed by line number. For example,
			// lines {1, 4, 7} give length 8 with entries 1, 4 and 7 marked breakable.
			breakableLines = new boolean[maxLine + 1];
			breakpoints = new boolean[maxLine + 1];
			for (int[] lines : lineArrays) {
				for (int line : lines) {
					// Negative entries are skipped, and the loop above lets them count as 0, so
					// they never grow the arrays.
					if (line >= 0) {
						breakableLines[line] = true;
					}
				}
			}
		}

		private static void collectLines(DebuggableScript script, List<int[]> lineArrays) {
			// Adds this function's lines, then recurses into each nested function, so lines inside
			// inner functions can take breakpoints too.
			lineArrays.add(script.getLineNumbers());
			for (int i = 0; i < script.getFunctionCount(); i++) {
				collectLines(script.getFunction(i), lineArrays);
			}
		}

		public String url() {
			return url;
		}

		public boolean breakableLine(int line) {
			return line >= 0 && line < breakableLines.length && breakableLines[line];
		}

		/**
		 * 设置或清除断点，返回断点状态是否改变；不可设断点的行不改变。
		 */
		public boolean breakpoint(int line, boolean value) {
			if (!breakableLine(line)) {
				return false;
			}
			// Locked because breakpoints are set from the command thread while script threads read
			// them.
			synchronized (breakpoints) {
				boolean changed = breakpoints[line] != value;
				breakpoints[line] = value;
				return changed;
			}
		}

		public void removeAllBreakpoints() {
			synchronized (breakpoints) {
				Arrays.fill(breakpoints, false);
			}
		}

		public int calcMaxBreakpointLine() {
			// Scans from the end and returns the highest line that has a breakpoint, or -1 when
			// there is none.
			for (int line = breakpoints.length - 1; line >= 0; line--) {
				if (breakpoints[line]) {
					return line;
				}
			}
			return -1;
		}

		boolean isBreakpoint(int line) {
			return line >= 0 && line < breakpoints.length && breakpoints[line];
		}
	}

	/**
	 * 脚本或函数的一次执行帧。
	 */
	public static class StackFrame implements DebugFrame {
		private final DIM dim;
		private final ContextData contextData;
		private final SourceInfo sourceInfo;
		private Scriptable scope;
		private Scriptable thisObj;
		private int lineNumber;
		/**
		 * Written by the callback, possibly from another thread, to mark this frame as paused;
		 * interrupted resets it for each stop.
		 */
		private volatile int breakPointLineNumber = NOT_PAUSED;

		StackFrame(DIM dim, ContextData contextData, SourceInfo sourceInfo) {
			this.dim = dim;
			this.contextData = contextData;
			this.sourceInfo = sourceInfo;
		}

		@Override
		public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
			// Pushed before the interrupt, so the callback sees this frame as the top of the
			// stack.
			contextData.frames.add(this);
			this.scope = activation;
			this.thisObj = thisObj;
			if (dim.breakOnEnter) {
				dim.interrupted(cx, this, null);
			}
		}

		@Override
		public void onLineChange(Context cx, int lineNumber) {
			this.lineNumber = lineNumber;
			// skipAll mutes only breakpoints. A pending step below can still stop here.
			boolean hit = sourceInfo.isBreakpoint(lineNumber) && !dim.skipAll.get();
			if (!hit && contextData.breakNextLine) {
				hit = contextData.stopAtFrameDepth < 0 || contextData.frames.size() <= contextData.stopAtFrameDepth;
			}
			if (hit) {
				// Step settings are cleared on every stop, so one step command stops only once.
				contextData.breakNextLine = false;
				contextData.stopAtFrameDepth = -1;
				dim.interrupted(cx, this, null);
			}
		}

		@Override
		public void onExceptionThrown(Context cx, Throwable ex) {
			// Also skipped when the same exception already stopped an inner frame.
			if (dim.breakOnExceptions && !(ex instanceof KAbortException) && contextData.lastProcessedException != ex) {
				contextData.lastProcessedException = ex;
				dim.interrupted(cx, this, ex);
			}
		}

		@Override
		public void onExit(Context cx, boolean byThrow, Object resultOrException) {
			// Fires only on a normal return; a throw was already reported by onExceptionThrown.
			if (dim.breakOnReturn && !byThrow) {
				dim.interrupted(cx, this, null);
			}
			// Popped after the interrupt, so the frame stays on the stack while the callback
			// inspects it. This relies on Rhino leaving frames in last-in, first-out order.
			contextData.frames.remove(contextData.frames.size() - 1);
		}

		@Override
		public void onDebuggerStatement(Context cx) {
			// Stops without checking skipAll or a breakpoint.
			dim.interrupted(cx, this, null);
		}

		public Scriptable scope() {
			return scope;
		}

		public Scriptable thisObj() {
			return thisObj;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public int getBreakPointLineNumber() {
			return breakPointLineNumber;
		}

		public void setBreakPointLineNumber(int breakPointLineNumber) {
			this.breakPointLineNumber = breakPointLineNumber;
		}

		@Override
		public String toString() {
			return sourceInfo.url + ":" + lineNumber;
		}
	}
}
