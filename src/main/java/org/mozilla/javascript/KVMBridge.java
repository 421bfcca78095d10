/*
 * Lives in Rhino's package to reach VMBridge and Context internals: it reads a Context's private
 * enterCount through reflection and can force a context off its thread. doExist works on the
 * calling thread, and its Thread overload does the same for another thread through
 * VMBridge_custom.
 */
package org.mozilla.javascript;

import java.lang.reflect.Field;

import kd.bos.script.ScriptException;
import kd.bos.script.ScriptTracker;
import kd.bos.script.jsengine.KRuntime;

public class KVMBridge {

	private KVMBridge() {
	}

	private static Field enterCount;

	static {
		try {
			// Resolved once at class load; if the field is absent, the class fails to initialize
			// with a ScriptException.
			enterCount = Context.class.getDeclaredField("enterCount");
			enterCount.setAccessible(true);
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

	public static int getEnterCount() {
		Object helper = VMBridge.instance.getThreadContextHelper();
		Context cx = VMBridge.instance.getContext(helper);
		try {
			// Gives 0 when no context is bound to the current thread.
			return cx == null ? 0 : enterCount.getInt(cx);
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	public static void doExist() {
		Object helper = VMBridge.instance.getThreadContextHelper();
		Context cx = VMBridge.instance.getContext(helper);
		_doExit(cx, helper);
	}

	public static void doExist(Thread ctxThread) {
		// The cast through Object compiles against the declared type of VMBridge.instance and
		// succeeds at run time only if the installed bridge is a VMBridge_custom.
		VMBridge_custom custom = (VMBridge_custom) (Object) VMBridge.instance;
		Object helper = custom.getThreadContextHelper(ctxThread);
		Context cx = custom.getContext(ctxThread);
		_doExit(cx, helper);
	}

	private static void _doExit(Context cx, Object helper) {
		if (cx != null) {
			try {
				// Zeroing the count drops all nested enters at once instead of unwinding them one
				// by one.
				enterCount.set(cx, 0);
			} catch (Exception e) {
				throw new ScriptException(e);
			}
			cx.getFactory().onContextReleased(cx);
			ScriptTracker.track("KVMBridge _doExit cx=" + getEnterCount() + ", " + cx);
			// Unbinding from the helper comes last, after the factory has been told of the
			// release.
			VMBridge.instance.setContext(helper, null);
		}
		
	}

}
