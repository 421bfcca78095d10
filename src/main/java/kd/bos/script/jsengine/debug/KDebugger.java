package kd.bos.script.jsengine.debug;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import kd.bos.script.ScriptExecutor;
import kd.bos.script.debug.DebugExecutor;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugParameter;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.jsengine.KExecutor;
import kd.bos.script.jsengine.KExecutorListener;
import kd.bos.util.StringUtils;

/**
 * One debug session. Command calls wait on stepLock until enterInterrupt publishes a paused frame
 * or the session stops.
 */
class KDebugger implements GuiCallback {
	private KDebugManager dm;
	private DebugExecutor debugExecutor;
	private String debugId;
	private DIM dim;

	private KDebugTerminalHandler terminalHandler;
	private DebugParameter debugParam;
	private ScriptExecutor executor;

	private final Object sourceInfoLock = new Object();
	private volatile DIM.SourceInfo sourceInfo;

	/**
	 * Starts at MIN_VALUE so the first breakpoint raises it. Adding only raises it; removing
	 * recomputes it from the source info.
	 */
	private int maxBreakpointLine = Integer.MIN_VALUE;

	private Set<String> watches;

	private volatile KStackFrame step;
	private Object stepLock = new Object();

	private Thread attachedThread;
	private Thread cmdThread;

	private KRunToLine runTo = null;

	private CountDownLatch cdStop = new CountDownLatch(1);

	private volatile boolean stopped = false;

	/**
	 * Only the end of the context stops the session. onStop is ignored.
	 */
	private KExecutorListener stopListener = new KExecutorListener() {

		@Override
		public void onStop() {
		}

		@Override
		public void onEndContext() {
			doStop();
		}

		private void doStop() {
			cdStop.countDown();
			cmdStop();
		}

	};

	/**
	 * A blank id is replaced by a random UUID. The constructing thread is recorded as the attached
	 * thread.
	 */
	public KDebugger(String debugId, DebugParameter debugParam, String[] watches, KDebugManager dm,
			KDebugTerminalHandler terminalHandler) {
		this.dm = dm;
		this.debugExecutor = dm.getDebugExecutor();
		this.debugParam = debugParam;
		this.executor = dm.getScriptExecutor();
		this.terminalHandler = terminalHandler;
		this.debugId = StringUtils.isBlank(debugId) ? UUID.randomUUID().toString() : debugId;
		this.dim = dm.getDIM();
		if (watches != null) {
			setWatch(watches);
		}
		dim.setGuiCallback(this);
		dm.setDebugCommander(this);
		attachedThread = Thread.currentThread();
	}

	public DebugManager getDebugManager() {
		return dm;
	}

	/**
	 * Runs the command, then blocks until the next paused frame exists and returns its result; once
	 * the session is stopped it returns a result that is not running.
	 */
	public DebugResult executeCmd(String cmdDesc, Runnable debugCmd) {
		cmdThread = Thread.currentThread();
		KDebugLog.info("execute cmd=" + cmdDesc);

		if (debugCmd != null) {
			debugCmd.run();
		}

		// The loop rechecks after each wakeup, because a notify does not guarantee a frame is set;
		// it checks under the lock, so a frame set just before the wait is not missed. The frame is
		// read once, because the next command clears it when it resumes the script.
		KStackFrame frame;
		synchronized (stepLock) {
			while ((frame = step) == null && !stopped) {
				try {
					stepLock.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		if (stopped) {
			return ((KDebugExecutor) debugExecutor).handDebugResult(KDebugVars.buildNone(this, null), false);
		}
		return frame.getDebugResult();
	}

	/**
	 * While running to a line, stops on other lines are ignored, and returning lets the script
	 * continue; reaching the line undoes the run to line.
	 */
	@Override
	public void enterInterrupt(DIM.StackFrame lastFrame, String threadTitle, String alertMessage) {
		int line = lastFrame.getLineNumber();
		if (runTo != null && line != runTo.getLineNo()) {
			return;
		}
		if (runTo != null) {
			runTo.reset();
		}
		lastFrame.setBreakPointLineNumber(line);
		KStackFrame frame;
		synchronized (stepLock) {
			step = frame = new KStackFrame(lastFrame, this);
			stepLock.notifyAll();
		}
		// pause runs after stepLock is released, so resumeStep and clearStep can still take the
		// lock; it is called on the local frame, because the next command may clear step first.
		frame.pause();
	}

	public KStackFrame getStackFrame() {
		return step;
	}

	public void clearStep() {
		synchronized (stepLock) {
			step = null;
		}
	}

	private void resumeStep() {
		synchronized (stepLock) {
			if (step != null) {
				step.resume();
				// the command waits for the frame the script stops at next, not this one
				step = null;
			}
		}
	}

	@Override
	public void onResumed() {

	}

	public void enableBreak(boolean enableBreak) {
		if (enableBreak) {
			((KExecutor) executor).addExecutorListener(stopListener);
		} else {
			((KExecutor) executor).removeExecutorListener(stopListener);
		}
	}

	@Override
	public void onRegist(DIM.SourceInfo sourceInfo) {
		synchronized (sourceInfoLock) {
			// Notifying wakes cmdStart, which waits for the first registered source.
			setCurrentSourceInfo(sourceInfo);
			sourceInfoLock.notify();
		}
	}

	public void setCurrentSourceInfo(DIM.SourceInfo sourceInfo) {
		// This is a reference comparison, so registering the same SourceInfo again does not resync
		// breakpoints.
		if (this.sourceInfo != sourceInfo) {
			this.sourceInfo = sourceInfo;
			syncBreakPoints();
		}
	}

	/**
	 * Pushes the stored breakpoints for this script URL, then reapplies the break flags from the
	 * parameters.
	 */
	private void syncBreakPoints() {
		KBreakPoints breakPoints = dm.getBreakPoints();
		String scriptName = sourceInfo.url;
		KDebugLog.info("setBreakPoints to " + scriptName);
		breakPoints.setupExecutingBreakPoints(scriptName, sourceInfo.breakpoints);

		if (debugParam != null) {
			setBreakOnEnter(debugParam.isBreakOnEnter());
			setBreakOnExceptions(debugParam.isBreakOnException());
			setBreakOnReturn(debugParam.isBreakOnReturn());
		}
	}

	private void setBreakOnEnter(boolean breakOnEnter) {
		dim.setBreakOnEnter(breakOnEnter);
	}

	private void setBreakOnExceptions(boolean breakOnExceptions) {
		dim.setBreakOnExceptions(breakOnExceptions);
	}

	public void setBreakOnReturn(boolean breakOnReturn) {
		dim.setBreakOnReturn(breakOnReturn);
	}

	private void resetMaxBreakPointLine() {
		maxBreakpointLine = sourceInfo.calcMaxBreakpointLine();
	}

	private void setMaxBreakPointLine(int maxBreakpointLine) {
		if (maxBreakpointLine > this.maxBreakpointLine) {
			this.maxBreakpointLine = maxBreakpointLine;
		}
	}

	/**
	 * Unbreakable lines are ignored. The max is only raised when the breakpoint state actually
	 * changed.
	 */
	public void addBreakPoint(int line) {
		if (sourceInfo.breakableLine(line)) {
			KDebugLog.info("addBreakPoint: " + line);
			boolean changed = sourceInfo.breakpoint(line, true);
			if (changed) {
				setMaxBreakPointLine(line);
			}
		}
	}

	public void setBreakPoint(int[] breakPointLines) {
		KDebugLog.info("setBreakPoint: " + Arrays.toString(breakPointLines));
		// Replaces all breakpoints rather than merging with the existing ones.
		sourceInfo.removeAllBreakpoints();
		for (int i = 0, n = breakPointLines.length; i < n; i++) {
			int line = breakPointLines[i];
			if (sourceInfo.breakableLine(line)) {
				boolean changed = sourceInfo.breakpoint(line, true);
				if (changed) {
					setMaxBreakPointLine(line);
				}
			}
		}
	}

	public void removeBreakPoint(int line) {
		if (sourceInfo.breakableLine(line)) {
			KDebugLog.info("removeBreakPoint line=" + line);
			boolean changed = sourceInfo.breakpoint(line, false);
			if (changed) {
				resetMaxBreakPointLine();
			}
		}
	}

	public void clearBreakPoint() {
		KDebugLog.info("clearBreakPoint");
		sourceInfo.removeAllBreakpoints();
	}

	public ScriptExecutor getScriptExecutor() {
		return executor;
	}

	public String getDebugId() {
		return debugId;
	}

	public DIM getDim() {
		return dim;
	}

	public Set<String> getWatches() {
		Set<String> set;
		// Created lazily. It keeps insertion order and drops duplicate expressions.
		if (watches == null) {
			watches = set = new LinkedHashSet<>(1);
		} else {
			set = watches;
		}
		return set;
	}

	public void addWatch(String... expressiones) {
		List<String> list = Arrays.asList(expressiones);
		KDebugLog.info("addWatch: " + list);
		getWatches().addAll(list);
	}

	public void setWatch(String... expressiones) {
		List<String> list = Arrays.asList(expressiones);
		KDebugLog.info("setWatch: " + list);
		Set<String> ss = getWatches();
		ss.clear();
		ss.addAll(list);
	}

	public boolean removeWatch(String... expressiones) {
		List<String> list = Arrays.asList(expressiones);
		KDebugLog.info("removeWatch: " + list);
		// Reports true when no watch set exists yet.
		if (watches == null) {
			return true;
		}
		return watches.removeAll(list);
	}

	public void clearWatches() {
		KDebugLog.info("clearWatches ");
		if (watches != null) {
			watches.clear();
		}
	}

	public DebugExecutor getDebugExecutor() {
		return debugExecutor;
	}

	@Override
	public boolean isGuiEventThread() {
		return false;
	}

	@Override
	public void dispatchNextGuiEvent() throws InterruptedException {

	}

	public void cmdStart() {
		// Interrupts are swallowed, and the loop keeps waiting until a source is registered. It checks
		// under the lock, so a source registered just before the wait is not missed.
		synchronized (sourceInfoLock) {
			while (sourceInfo == null) {
				try {
					sourceInfoLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void cmdStepOver() {
		resumeStep();
		// step over
		int returnValue = 0;
		// Return codes passed to DIM: 0 over, 1 into, 2 out, 3 run-to/go, 5 stop, 6 resume.
		dim.setReturnValue(returnValue);
	}

	public void cmdStepInto() {
		resumeStep();
		// step into
		int returnValue = 1;
		dim.setReturnValue(returnValue);
	}

	public void cmdStepOut() {
		resumeStep();
		// step out
		int returnValue = 2;
		dim.setReturnValue(returnValue);
	}

	public void cmdRunToLine(int lineNo) {
		resumeStep();

		// temporary breakpoint on the target line, removed again by the reset callback
		final boolean changed = sourceInfo.breakpoint(lineNo, true);
		runTo = new KRunToLine(lineNo, new KRunToLine.Reset() {
			@Override
			public void reset() {
				runTo = null;
				// The line is only cleared if this command added it, so an existing user
				// breakpoint survives.
				if (changed) {
					sourceInfo.breakpoint(lineNo, false);
				}
			}
		});
		int returnValue = 3;
		dim.setReturnValue(returnValue);
	}

	public void cmdResume() {
		resumeStep();
		int returnValue = 6;
		dim.setReturnValue(returnValue);
	}

	public void cmdGo() {
		resumeStep();
		// Uses the same code as run-to-line but sets no target, so any breakpoint pauses.
		int returnValue = 3;
		dim.setReturnValue(returnValue);
	}

	public void cmdStop() {
		stop(false);
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * The flag and latch are set before resuming, so a paused script sees stop code 5, and a command
	 * waiting for a frame is woken. exist is only logged.
	 */
	public void stop(boolean exist) {
		stopped = true;
		synchronized (stepLock) {
			stepLock.notifyAll();
		}
		cdStop.countDown();
		KDebugLog.info("stopping..., exist=" + exist);
		int returnValue = 5;
		dim.setReturnValue(returnValue);

		resumeStep();
		onResumed();

		KDebugLog.info("stopped, exist=" + exist);
	}

	/**
	 * Order: stop the script, detach the listener, dispose DIM, then report termination.
	 */
	public void clearDebug() {
		stop(true);
		clearDebugListener();
		dim.dispose();
		terminalHandler.terminaled();
	}

	public void clearDebugListener() {
		((KExecutor) executor).removeExecutorListener(stopListener);
	}

	public DIM.SourceInfo getCurrentSourceInfo() {
		return sourceInfo;
	}
}
