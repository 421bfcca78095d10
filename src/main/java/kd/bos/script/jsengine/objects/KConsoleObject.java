/*
 * Script console object that turns each argument into a string with Context.toString and adds it
 * to an in-memory list at info, warn, debug or error level. Nothing is printed. Callers read the
 * list through getLogMessages.
 */
package kd.bos.script.jsengine.objects;

import java.util.ArrayList;
import java.util.List;

import kd.bos.script.annotations.KSObject;
import kd.bos.script.jsengine.KConst;
import kd.bos.script.jsengine.def.KObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * 脚本的console对象：记录脚本输出的日志消息，供调试时读取。
 */
@KSObject(name = KConst.object_name_console, namespace = "", publishing = false)
public class KConsoleObject extends KObject {

	private static final long serialVersionUID = -3126915842339071622L;

	/**
	 * Grows for the object's lifetime and is never trimmed. It is not synchronized.
	 */
	private final List<LogMessage> logMessages = new ArrayList<>();

	@Override
	public String getClassName() {
		return KConst.object_name_console;
	}

	@JSFunction
	public void log(Object message) {
		// log records at info level, the same as info().
		logMessages.add(LogMessage.info(Context.toString(message)));
	}

	@JSFunction
	public void info(Object message) {
		logMessages.add(LogMessage.info(Context.toString(message)));
	}

	@JSFunction
	public void warn(Object message) {
		logMessages.add(LogMessage.warn(Context.toString(message)));
	}

	@JSFunction
	public void debug(Object message) {
		logMessages.add(LogMessage.debug(Context.toString(message)));
	}

	@JSFunction
	public void error(Object message) {
		logMessages.add(LogMessage.error(Context.toString(message)));
	}

	public List<LogMessage> getLogMessages() {
		// Returns the live list, so later script output shows up in it and a caller's changes
		// affect it.
		return logMessages;
	}
}
