/*
 * Interface that returns source text as a String for a given Rhino DebuggableScript.
 */
package kd.bos.script.jsengine.debug;

import org.mozilla.javascript.debug.DebuggableScript;

public interface KSourceProvider {

	String getSource(DebuggableScript script);
}
