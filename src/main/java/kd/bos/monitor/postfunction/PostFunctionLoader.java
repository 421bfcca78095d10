/*
 * Plugs into the shared class-loading base: match selects the candidate classes, and
 * processClasses starts each resulting instance in list order.
 */
package kd.bos.monitor.postfunction;

import java.util.List;

import kd.bos.monitor.core.AbstractClassloader;

/**
 * Starts every @PostFunction PostFunc of this package.
 */
public class PostFunctionLoader extends AbstractClassloader<PostFunc> {

	@Override
	public Class<?> getBaseClass() {
		return PostFunc.class;
	}

	@Override
	public void processClasses(List<PostFunc> objs) {
		// Each start runs on the calling thread, one after another, so an exception thrown by one
		// stops the rest from starting.
		for (PostFunc func : objs) {
			func.start();
		}
	}

	@Override
	public boolean match(Class<?> clazz) {
		return PostFunc.class.isAssignableFrom(clazz) && clazz.isAnnotationPresent(PostFunction.class);
	}
}
