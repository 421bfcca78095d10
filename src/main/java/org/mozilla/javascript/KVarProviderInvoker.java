/*
 * Resolves a variable name through the VarProvider of a KContext, returning Scriptable.NOT_FOUND
 * when no provider is set.
 */
package org.mozilla.javascript;

import kd.bos.script.VarProvider;
import kd.bos.script.jsengine.KContext;

class KVarProviderInvoker {

	public static Object name(Context cx, Scriptable scope, String name) {
		// cx must be a KContext; any other Context throws ClassCastException here.
		VarProvider vp = ((KContext)cx).getVarProvider();
		if (vp != null) {
			return vp.get(name, scope);
		}
		return Scriptable.NOT_FOUND;
	}

}
