/*
 * Plain implementation of the KDyWrapperInfo annotation interface, so code can build an instance
 * carrying a wrapped class without reading it from a type.
 */
package kd.bos.script.jsengine.def;

import java.lang.annotation.Annotation;

public class KDyWrapperInfoImpl implements KDyWrapperInfo {

	private Class<?> wrappedCls;

	KDyWrapperInfoImpl(Class<?> wrappedCls) {
		this.wrappedCls = wrappedCls;
	}

	@Override
	public Class<? extends Annotation> annotationType() {
		return KDyWrapperInfo.class;
	}

	@Override
	public Class<?> wrappedCls() {
		return wrappedCls;
	}
}
