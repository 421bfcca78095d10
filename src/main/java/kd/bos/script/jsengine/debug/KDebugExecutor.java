/*
 * Runs one script debug session. start builds a KDebugger, runs the system scripts and the
 * pre-scripts, then runs the target script. Stop, the three step commands and run-to-line go
 * through debugger.executeCmd, while breakpoint and watch calls are passed straight to the
 * debugger. Most results pass through handDebugResult, which adds the current script name and
 * marks the manager stopped when the result is not running.
 */
package kd.bos.script.jsengine.debug;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptInfo;
import kd.bos.script.debug.DebugExecutor;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugParameter;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.debug.DebugStepBack;
import kd.bos.script.util.ScriptLookup;

/**
 * One executor per debug session. start() must run first, because debugger and dm stay null until
 * then.
 */
public class KDebugExecutor implements DebugExecutor{
    private String debugId;
    private ScriptLookup lookup;
    private DebugStepBack dcb;
    private KDebugManager dm;
    private KDebugger debugger;
    
    
    public KDebugExecutor(String debugId, ScriptLookup lookup,DebugStepBack dcb) {
    	this.debugId=debugId;
    	this.lookup = lookup;
    	this.dcb=dcb;
    }
	public DebugManager getDebugManager() {
		return dm;
	}
	/**
	 * dm must be a KDebugManager. System scripts and pre-scripts run before breaks are enabled, so
	 * only scriptInfo can stop at a breakpoint. Any Throwable is converted by
	 * KDebugUtil.handleException and rethrown.
	 */
	public void start(DebugManager dm,String[] preScriptNames,ScriptInfo scriptInfo, DebugParameter debugParam,String[] watches,boolean ignoreSystemScripts,
			ScriptExecutor executor,
			KDebugTerminalHandler terminalHandler) {
		// The cast sits before the try, so a ClassCastException from a different DebugManager
		// escapes without going through KDebugUtil.handleException.
		this.dm=(KDebugManager)dm;
		try {
			debugger=new KDebugger(debugId,debugParam,watches,this.dm,terminalHandler);
			//执行系统脚本（定义一些扩展方法）
			if(!ignoreSystemScripts) {
				if(lookup!=null) {
					List<ScriptInfo> scriptInfos=lookup.getAllSystemScripts();
					// A null or empty list of system scripts skips the exec call entirely, as does
					// a null lookup or ignoreSystemScripts being true.
					if(scriptInfos!=null && scriptInfos.size()>0) {
						executor.exec(scriptInfos.toArray(new ScriptInfo[scriptInfos.size()]));
					}
				}
			}
			//执行预先的脚本
			if(preScriptNames!=null && preScriptNames.length>0) {
				executor.execName(preScriptNames);
			}
			//执行待调试脚本
			debugger.enableBreak(true);
			executor.exec(scriptInfo);
		}catch(Throwable e) {
			throw KDebugUtil.handleException(e);
		}
	}
	@Override
	public DebugResult stop(){
		// Break-on-return is cleared directly on the debugger before the stop command is handed to
		// executeCmd.
		debugger.setBreakOnReturn(false);
		return debugger.executeCmd("stop",()->{debugger.cmdStop();});
	}
	
	@Override
	public DebugResult stepOver() {
		return debugger.executeCmd("stepOver",()->{debugger.cmdStepOver();});
	}
	
	@Override
	public DebugResult stepInto() {
		return debugger.executeCmd("stepInto",()->{debugger.cmdStepInto();});
	}
	
	@Override
	public DebugResult stepOut() {
		return debugger.executeCmd("stepOut",()->{debugger.cmdStepOut();});
	}
	
	@Override
	public DebugResult resume() {
		// Resume bypasses executeCmd. The result reports running with current line -1, so
		// handDebugResult does not mark the manager stopped.
		debugger.cmdResume();
		DebugResult ret=new DebugResult();
		ret.setDebugId(debugId);
		ret.setRunning(true);
		ret.setSuccess(true);
		ret.setCurrentLine(-1);
		// false means dcb is not called back for a resume, and because running is true,
		// dm.stopped() is not called either.
		return handDebugResult(ret,false);
	}
	@Override
	public DebugResult runToLine(int lineNo) {
		return debugger.executeCmd("runToLine "+lineNo,()->{
			debugger.cmdRunToLine(lineNo);
		});
	}
	@Override
	public DebugResult getAtBreakPoint(boolean waitFor) {
		// When no result is available, a result carrying only the debug id is returned, bypassing
		// handDebugResult.
		DebugResult result=((KDebugManager)debugger.getDebugManager()).takeDebugResult(waitFor);
		if(result==null) {
			result=new DebugResult();
			result.setDebugId(debugId);
			return result;
		}
		return handDebugResult(result,false);
	}
	@Override
	public void addBreakPoint(int[] breakPointLines) {
		// Lines are added one at a time, while setBreakPoint passes the whole array.
		for(int line:breakPointLines) {
			// Each line is added with its own call; the same holds for removeBreakPoint below.
			debugger.addBreakPoint(line);
		}
	}
	@Override
	public void setBreakPoint(int[] breakPointLines) {
		debugger.setBreakPoint(breakPointLines);
	}
	@Override
	public void clearBreakPoints() {
		debugger.clearBreakPoint();
	}
	@Override
	public void removeBreakPoint(int[] breakPointLines) {
		for(int line:breakPointLines) {
			debugger.removeBreakPoint(line);
		}
	}
	@Override
	public void addWatch(String... exps) {
		debugger.addWatch(exps);
	}
	@Override
	public void setWatch(String... exps) {
		debugger.setWatch(exps);
	}
	@Override
	public void removeWatch(String... exps) {
		debugger.removeWatch(exps);
	}
	@Override
	public void clearWatches() {
		debugger.clearWatches();
	}
	@Override
	public DebugResult getWatches() {
		// Watches and variables are both built against the debugger's current stack frame.
		return handDebugResult(KDebugVars.buildWatches(debugger, debugger.getStackFrame()),false);
	}
	@Override
	public DebugResult getVariables() {
		return handDebugResult(KDebugVars.buildVariables(debugger, debugger.getStackFrame()),false);
	}
	
	@Override
	public DebugResult evaluate(String expression) {
		DebugResult result=new DebugResult();
		result.setDebugId(debugId);
		// Success is set before the expression is evaluated; if resolveEvaluate throws, the
		// exception leaves this method and no result is returned.
		result.setSuccess(true);
		Object value=KDebugVars.resolveEvaluate(expression, debugger);
		result.setValue(value);
		return handDebugResult(result,false);
	}
	
	/**
	 * 当有返回结果时，进行处理
	 * @param ret
	 * @param put2DebugStepBack 是否回调DebugStepBack
	 */
	DebugResult handDebugResult(DebugResult ret,boolean put2DebugStepBack) {
		// The script name is left unset when dm has no current source info.
		DIM.SourceInfo si=dm.getCurrentSourceInfo();
		if(si!=null) {
			ret.setScriptName(si.url());
		}
		if(!ret.isRunning()) {
			dm.stopped();
		}
		// onStepBack runs only when dcb is non-null and put2DebugStepBack is true; every call in
		// this class passes false.
		if(dcb!=null && put2DebugStepBack) {
			dcb.onStepBack(ret,this);
		}
		return ret;
	}
	
	public boolean hasSourceInfo() {
		// This reads the source info from the debugger, while handDebugResult reads it from dm.
		return debugger.getCurrentSourceInfo()!=null;
	}
	
	@Override
	public <V> V inspect(Callable<V> callable,Supplier<String> callableInfoSupplier) {
		try {
			return DebugManager.inspectAtDebugMainThread(debugId, callable,callableInfoSupplier);
		}catch(Exception e) {
			// The exception returned by handleException is not thrown here, so a failed inspect
			// yields null instead of an exception, unlike start, which rethrows it.
			KDebugUtil.handleException(e);
			return null;
		}
	}
}
