package org.mozilla.javascript;

import java.util.Map;
import java.util.WeakHashMap;

import org.mozilla.javascript.jdk15.VMBridge_jdk15;

/**
 * Rhino loads this bridge by name (VMBridge.makeInstance). Besides the standard bridge it keeps
 * each thread's context holder, so the context bound to another thread can be found and released.
 */
public class VMBridge_custom extends VMBridge_jdk15 {

	private final Map<Thread, Object> threadHelpers = new WeakHashMap<>();

	public VMBridge_custom() throws SecurityException, InstantiationException {
		super();
	}

	@Override
	protected Object getThreadContextHelper() {
		Object helper = super.getThreadContextHelper();
		synchronized (threadHelpers) {
			threadHelpers.put(Thread.currentThread(), helper);
		}
		return helper;
	}

	protected Object getThreadContextHelper(Thread thread) {
		synchronized (threadHelpers) {
			return threadHelpers.get(thread);
		}
	}

	protected Context getContext(Thread thread) {
		Object helper = getThreadContextHelper(thread);
		return helper == null ? null : getContext(helper);
	}
}
