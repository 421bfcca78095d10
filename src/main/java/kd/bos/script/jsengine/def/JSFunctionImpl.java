/*
 * Runtime instance of Rhino's JSFunction annotation with an empty value, so generated methods can
 * be annotated with it.
 */
package kd.bos.script.jsengine.def;

import java.lang.annotation.Annotation;

import org.mozilla.javascript.annotations.JSFunction;

public class JSFunctionImpl implements JSFunction{

	@Override
	public Class<? extends Annotation> annotationType() {
		return JSFunction.class;
	}

	@Override
	public String value() {
		return "";
	}

}
