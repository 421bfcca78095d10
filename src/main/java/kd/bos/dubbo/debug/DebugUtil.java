/*
 * Works out whether the current request or thread belongs to a script debug session, and runs
 * calls on the debugger's threads when it does. The debug id comes from the RequestContext's
 * DebugInfo when a context exists, and otherwise from the script engine through the reflected
 * hooks resolved once in the static block. invoke logs the call, then hands the callable to the
 * debugger's cmd or main thread for a live debug id, or calls it directly.
 */
package kd.bos.dubbo.debug;

import com.alibaba.dubbo.common.URL;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.dubbo.context.KDInvokeContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@SuppressWarnings("unchecked")
public class DebugUtil {

	public final static String debugAppId = "debug";
	/**
	 * Read once at class load from the JVM system property; when true, invoke prints call info to
	 * standard output instead of the info log.
	 */
	private static final boolean dev_log_sysout = Boolean.getBoolean("dev.log.sysout");
	private static final Log log = LogFactory.getLog("mservice");
	// script engine hooks, resolved by reflection
	private static final Method getThreadDebugId;
	private static final Method getDebugThreadType;
	private static final Method runAtDebugMainThread;
	private static final Method runAtDebugCmdThread;
	private static final Class<? extends Enum> enumType;
	private static final Method setupThreadDebug;
	private static final Method clearThreadDebug;

	static {
		try {
			Class<?> clsScriptExecutorFactory = Class.forName("kd.bos.script.ScriptExecutorFactory");
			getThreadDebugId = clsScriptExecutorFactory.getMethod("getThreadDebugId");
			getDebugThreadType = clsScriptExecutorFactory.getMethod("getDebugThreadType");
			clearThreadDebug = clsScriptExecutorFactory.getMethod("clearThreadDebug", String.class);
			Class<?> clsDebugManager = Class.forName("kd.bos.script.debug.DebugManager");
			runAtDebugMainThread = clsDebugManager.getMethod("runAtDebugMainThread", String.class, Callable.class,
					Supplier.class);
			runAtDebugCmdThread = clsDebugManager.getMethod("runAtDebugCmdThread", String.class, Callable.class,
					Supplier.class);
			// Kept as a raw enum Class so setupThreadDebug can turn the DebugInfo thread type
			// string into a constant with Enum.valueOf.
			enumType = (Class<? extends Enum>) Class.forName("kd.bos.script.debug.DebugThreadType");
			setupThreadDebug = clsScriptExecutorFactory.getMethod("setupThreadDebug", String.class, enumType);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Joins host, protocol and port with "#", e.g. host node1, protocol dubbo, port 20880 gives
	 * "node1#dubbo#20880"; DebugRouter compares these keys to find the bound provider.
	 */
	public static String getRouteKey(URL url) {
		return url.getHost() + "#" + url.getProtocol() + "#" + url.getPort();
	}

	/**
	 * A present RequestContext wins even without DebugInfo, giving null without asking the script
	 * engine; any exception also yields null.
	 */
	public static String getDebugId() {
		try {
			RequestContext rc = RequestContext.get();
			if (rc != null) {
				return rc.getDebugInfo() == null ? null : rc.getDebugInfo().getDebugId();
			} else {
				return (String) getThreadDebugId.invoke(null);
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isDebugMode() {
		return getDebugId() != null;
	}

	/**
	 * True only when the thread type, from the context or the script engine, is the string "cmd";
	 * exceptions give false.
	 */
	public static boolean isCMDThread() {
		try {
			RequestContext rc = RequestContext.get();
			if (rc != null) {
				return rc.getDebugInfo() == null ? false : rc.getDebugInfo().getDebugThreadType().equals("cmd");
			} else {
				return String.valueOf(getDebugThreadType.invoke(null)).equals("cmd");
			}
		} catch (Exception e) {
			return false;
		}
	}

	public static void debug(String msg) {
		System.err.println(msg);
	}

	public static void setupThreadDebug(DebugInfo di) {
		if (di != null) {
			try {
				Enum type = Enum.valueOf(enumType, di.getDebugThreadType());
				setupThreadDebug.invoke(null, di.getDebugId(), type);
			} catch (Exception e) {
				throw new RuntimeException("SetupThreadDebug failed!", e);
			}
		}
	}

	public static void clearThreadDebug() {
		DebugInfo di = RequestContext.get().getDebugInfo();
		if (di != null) {
			try {
				clearThreadDebug.invoke(null, di.getDebugId());
			} catch (Exception e) {
				throw new RuntimeException("ClearThreadDebug failed!", e);
			} finally {
				// In finally so the context drops its DebugInfo even when the script engine call
				// throws.
				RequestContext.get().setDebugInfo(null);
			}
		}
	}

	public static <T> T invoke(KDInvokeContext ctx, Callable<T> invoker, Supplier<String> invokerInfo) throws Exception {
		if (dev_log_sysout) {
			System.out.println("\n" + Thread.currentThread() + " #" + wrapInvokerInfoSupplier(invokerInfo).get());
		} else if (log.isInfoEnabled()) {
			log.info("#" + wrapInvokerInfoSupplier(invokerInfo).get());
		}
		if (ctx != null) {
			DebugInfo di = ctx.getRequestContext().getDebugInfo();
			// The literal id "null" counts as no debug session, so the call runs directly on the
			// caller's thread.
			if (di != null && di.getDebugId() != null && !"null".equals(di.getDebugId())) {
				// Commands go to the debugger's command thread, other calls to its main thread.
				if (di.isCmd()) {
					return (T) runAtDebugCmdThread.invoke(null, di.getDebugId(), invoker, wrapInvokerInfoSupplier(invokerInfo));
				} else {
					return (T) runAtDebugMainThread.invoke(null, di.getDebugId(), invoker, wrapInvokerInfoSupplier(invokerInfo));
				}
			}
		}
		return invoker.call();
	}

	private static final String dispatchInvokerInfoPrefix = "kd.bos.service.DispatchService.invoke(kd.bos.service.ServiceFactory, ";
	private static final int dispatchInvokerInfoPrefixLen = dispatchInvokerInfoPrefix.length();

	/**
	 * The string is built only when get is called, and a dispatch call loses the prefix plus its
	 * final closing parenthesis.
	 */
	private static Supplier<String> wrapInvokerInfoSupplier(Supplier<String> invokerInfo) {
		return () -> {
			String info = invokerInfo.get();
			if (info.startsWith(dispatchInvokerInfoPrefix)) {
				// kd.bos.service.DispatchService.invoke(kd.bos.service.ServiceFactory, DebugService,
				// start, java.lang.Object[]{[Instance of kd.bos.debug.DebugInfo]}) 特殊处理info
				info = info.substring(dispatchInvokerInfoPrefixLen, info.length() - 1);
			}
			return info;
		};
	}

	/**
	 * Once the joined text passes 255 chars it is cut to 255 and suffixed with the argument count,
	 * e.g. "...[4]" for four args.
	 */
	public static String argumentsInfo(Object[] args) {
		if (args == null || args.length == 0) {
			return "";
		}
		int max = 255;
		StringBuilder buf = new StringBuilder(max);
		for (Object arg :  args) {
			buf.append(arg).append(",");
			if (buf.length() > max) {
				return buf.substring(0, max) + "...[" + args.length + "]";
			}
		}
		// Drops the trailing comma left by the loop.
		buf.setLength(buf.length() - 1);
		return buf.toString();
	}

}
