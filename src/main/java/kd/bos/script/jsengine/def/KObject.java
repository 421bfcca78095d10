/*
 * Base scriptable object for the engine: each instance registers itself with KContext.get() on
 * construction, its class name is the subclass's simple name or a fixed constant for KObject
 * itself, and a null-hint default value is that name.
 */
package kd.bos.script.jsengine.def;

import kd.bos.script.ScriptObject;
import kd.bos.script.jsengine.KContext;

import org.mozilla.javascript.IdScriptableObject;

public class KObject extends IdScriptableObject implements ScriptObject {

	private static final long serialVersionUID = 1008203854620575508L;

	public KObject() {
		KContext.get().addScriptObject(this);
	}

	@Override
	public String getClassName() {
		if (this.getClass() == KObject.class)
			return "__SDK_CONST__object";

		return this.getClass().getSimpleName();
	}

	@Override
	public String toString() {
		return getClassName();
	}

	@Override
	public Object getDefaultValue(Class<?> typeHint) {
		if (typeHint == null) {
			return this.toString();
		}
		return super.getDefaultValue(typeHint);
	}

	@Override
	public void __release() {
		// 子类需要释放的实现该方法即可。
	}

}
