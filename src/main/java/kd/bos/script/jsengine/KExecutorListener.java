/*
 * KExecutor run callbacks; each defaults to a no-op, so listeners override only what they need.
 */
package kd.bos.script.jsengine;

import kd.bos.script.ScriptInfo;

public interface KExecutorListener {
	default void onStart() {}
	default void onExecuted(ScriptInfo si) {};
	default void onError(Throwable e) {};
	default void onStop() {}
	default void onEndContext() {}
}
