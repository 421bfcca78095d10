/*
 * Runtime instance of Rhino's JSStaticFunction annotation with an empty value, used on generated
 * static methods.
 */
package kd.bos.script.jsengine.def;

import java.lang.annotation.Annotation;

import org.mozilla.javascript.annotations.JSStaticFunction;

public class JSStaticFunctionImpl implements JSStaticFunction {

	@Override
	public Class<? extends Annotation> annotationType() {
		return JSStaticFunction.class;
	}

	@Override
	public String value() {
		return "";
	}

}
