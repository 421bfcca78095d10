/*
 * WrapFactory that hands every Java object entering a script to KJsType.wrapAsJavaObject.
 */
package kd.bos.script.jsengine.mate;

import kd.bos.script.jsengine.def.typemap.KJsType;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * Java对象进入脚本时按KSObject规则包装（安全模式下拒绝未导出的类）。
 */
public class KWrapFactory extends WrapFactory {

	/**
	 * Shared instance; it holds no state.
	 */
	public static final KWrapFactory INSTANCE = new KWrapFactory();

	@Override
	public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
		// The Context argument is not passed on, so wrapping depends only on the object, scope and
		// static type.
		return KJsType.wrapAsJavaObject(javaObject, scope, staticType);
	}
}
