/*
 * Finds a named service by reflection and calls one of its methods by name. findMethod takes the
 * first public method whose parameter count and types fit the runtime arguments, checked by
 * accepts. A missing factory, service or method becomes a KDException, and an exception thrown by
 * the method itself is rethrown unchanged when unchecked.
 */
package kd.bos.service;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Provider side of DispatchService: the first argument names a service factory class (callers pass
 * kd.bos.service.ServiceFactory), whose static getService(String) gives the service; the call goes
 * to the service's public method of that name whose parameters take the arguments.
 */
public class DispatchServiceImpl implements DispatchService {

	/**
	 * The "%s" template takes each message built below as its only argument.
	 */
	private static final ErrorCode errorCode = new ErrorCode(DispatchServiceImpl.class.getSimpleName(), "%s");

	@Override
	public Object invoke(String factoryName, String serviceName, String methodName, Object... args) {
		// A null varargs array counts as no arguments, so only zero-parameter methods can match.
		Object[] params = args == null ? new Object[0] : args;
		Object service;
		try {
			// The null receiver works only because getService is static on the factory class.
			service = Class.forName(factoryName).getMethod("getService", String.class).invoke(null, serviceName);
		} catch (Exception e) {
			throw new KDException(e, errorCode, "Can't get service " + serviceName + " from " + factoryName + ": " + e);
		}
		if (service == null) {
			throw new KDException(errorCode, "Service " + serviceName + " not found in " + factoryName + ".");
		}
		// Overloads are not ranked, and getMethods returns them in no fixed order, so the first
		// fit wins: foo(Object) and foo(String) both accept a String argument.
		Method method = findMethod(service.getClass(), methodName, params);
		if (method == null) {
			throw new KDException(errorCode, "Method " + serviceName + "." + methodName + " with " + params.length + " argument(s) not found.");
		}
		try {
			return method.invoke(service, params);
		} catch (InvocationTargetException e) {
			Throwable target = e.getTargetException();
			// Unchecked exceptions and errors from the service pass through unwrapped, so callers
			// see the original type; only checked ones are wrapped.
			if (target instanceof RuntimeException) {
				throw (RuntimeException) target;
			}
			if (target instanceof Error) {
				throw (Error) target;
			}
			throw new KDException(target, errorCode, serviceName + "." + methodName + ": " + target);
		} catch (IllegalAccessException e) {
			throw new KDException(e, errorCode, serviceName + "." + methodName + ": " + e);
		}
	}

	private static Method findMethod(Class<?> cls, String methodName, Object[] args) {
		for (Method method : cls.getMethods()) {
			if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * A null argument fits any reference parameter but no primitive one. wrap() maps a primitive
	 * to its box, so for a parameter list (int) the arguments [5] pass and [null] fails.
	 */
	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null) {
				if (types[i].isPrimitive()) {
					return false;
				}
			} else if (!MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
