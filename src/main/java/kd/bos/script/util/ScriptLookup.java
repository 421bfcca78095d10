/*
 * Resolves script references to ScriptInfo records, one or many at a time, and lists the system
 * scripts.
 */
package kd.bos.script.util;

import java.util.List;

import kd.bos.script.ScriptInfo;

public interface ScriptLookup {

	ScriptInfo lookup(String ref);
	List<ScriptInfo> lookup(String[] ref);
	List<ScriptInfo> getAllSystemScripts();
	
}
