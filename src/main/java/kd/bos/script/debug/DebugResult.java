/*
 * Serializable value object describing one debug step: the session and script, whether it
 * succeeded or is still running, the current line, variables, watches and a value.
 */
package kd.bos.script.debug;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 调试结果值对象
 *
 */
public class DebugResult implements Serializable {

	private static final long serialVersionUID = 1851840442701056391L;
	//调试对象id
	private String debugId;
	//脚本名
	private String scriptName;
	//是否成功
	private boolean success;
	//是否执行中
	private boolean running;
	//调试变量
	private Map<String, Object> variables;
	//监控表达式
	private Map<String, Object> watches;
	//返回值
	private Object value;
	//当前运行行号
	private int currentLine = -1;
	
	/**
	 * Shallow copy: the variables and watches maps are the same objects as in this result when
	 * their flag is true, and null otherwise. For example, copy(true, false) keeps variables and
	 * drops watches.
	 */
	public DebugResult copy(boolean withVar, boolean withWatch) {
		DebugResult ret = new DebugResult();
		ret.debugId = debugId;
		ret.scriptName = scriptName;
		ret.success = success;
		ret.running = running;
		ret.variables = withVar ? variables : null;
		ret.watches = withWatch ? watches : null;
		ret.value = value;
		ret.currentLine = currentLine;
		return ret;
	}


	public String getDebugId() {
		return debugId;
	}


	public void setDebugId(String debugId) {
		this.debugId = debugId;
	}


	public String getScriptName() {
		return scriptName;
	}


	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}


	public boolean isSuccess() {
		return success;
	}


	public void setSuccess(boolean success) {
		this.success = success;
	}


	public boolean isRunning() {
		return running;
	}


	public void setRunning(boolean running) {
		this.running = running;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}
	

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}


	public Map<String, Object> getWatches() {
		return watches;
	}


	public void setWatches(Map<String, Object> watches) {
		this.watches = watches;
	}


	public Object getValue() {
		return value;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}


	/**
	 * Stays -1 until setCurrentLine is called, so -1 means no line has been reported.
	 */
	public int getCurrentLine() {
		return currentLine;
	}


	public void setCurrentLine(int currentLine) {
		this.currentLine = currentLine;
	}

	/**
	 * Always puts all eight keys, including those whose value is null.
	 */
	public Map<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<>();
		map.put("success", this.success);
		map.put("debugId", this.debugId);
		map.put("scriptName", this.scriptName);
		map.put("currentLine", this.currentLine);
		map.put("variables", this.variables);
		map.put("watches", this.watches);
		map.put("running", this.running);
		map.put("value", this.value);
		return map;
	}
	
	@Override
	public String toString() {
		// Leaves out the maps and the value, e.g. "js1: success=true, currentLine=5,
		// running=false".
		return scriptName+
				": success="+success+
				", currentLine="+currentLine+
				", running="+running;
	}
	
}
