/*
 * Delegates call to the wrapped callable and attaches a description. The supplier builds that
 * description on the first getInfo or toString, and it is then cached; a null from the supplier is
 * requested again next time.
 */
package kd.bos.script.debug;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * 带信息回调
 *
 */
public class CallableWithInfo<T> implements Callable<T> {
	private final Callable<T> callable;
	private final Supplier<String> callableInfoSupplier;
	private String info = null;
	
	public CallableWithInfo(Callable<T> callable, Supplier<String> callableInfoSupplier) {
		this.callable = callable;
		this.callableInfoSupplier = callableInfoSupplier;
	}
	
	@Override
	public T call() throws Exception {
		return callable.call();
	}
	
	public String getInfo() {
		if(info == null)
			info = callableInfoSupplier.get();
		return info;
	}
	
	@Override
	public String toString() {
		return getInfo();
	}
}
