/*
 * Represents one paused JavaScript stack frame while debugging. The constructor tells the debug
 * main thread it will pause, builds this frame's debug variables and hands that result to the
 * debug executor. pause then blocks on the same main thread and clears the step state once
 * released. resume wakes that thread if it is still registered.
 */
package kd.bos.script.jsengine.debug;

import kd.bos.script.ScriptException;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugResult;

class KStackFrame {
    private volatile DebugResult debugResult = null;
    private DIM.StackFrame debugFrame;
    private KDebugger debugger;

    KStackFrame(DIM.StackFrame debugFrame, KDebugger debugger) {
        this.debugFrame = debugFrame;
        this.debugger = debugger;
        DebugManager.getDebugMainThread(debugger.getDebugId()).willPause();
        //构建当前栈帧的调试变量
        this.debugResult = KDebugVars.buildAll(debugger, this);
        //交给调试执行器处理 debugResult
        ((KDebugExecutor) debugger.getDebugExecutor()).handDebugResult(this.debugResult, true);
    }

    void pause() {
        try {
            DebugManager.getDebugMainThread(debugger.getDebugId()).pause();
        } catch (InterruptedException e) {
            handleInterrupted(e);
        }
        //恢复后清理单步状态
        debugger.clearStep();
    }

    DebugResult getDebugResult(){
        return debugResult;
    }

    public DIM.StackFrame getDebugFrame() {
        return debugFrame;
    }

    void resume(){
        DebugMainThread dt = DebugManager.getDebugMainThread(debugger.getDebugId());
        if (dt != null)
            dt.resume();
    }

    @Override
    public String toString() {
        return this.debugFrame.toString();
    }

    private void handleInterrupted(InterruptedException e) {
        // An interrupt after the debugger has stopped is a normal end; any other interrupt fails
        // the script.
        if (debugger.isStopped()) {
            return;
        }
        throw new ScriptException("脚本调试等待超时(600s)或终止调试: " + e.getMessage());
    }

}
