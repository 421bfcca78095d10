/*
 * Interface that supplies a Rhino Scriptable scope through one no-argument method.
 */
package kd.bos.script.jsengine.debug;

import org.mozilla.javascript.Scriptable;

public interface KScopeProvider {

	Scriptable getScope();
}
