/*
 * Rhino's global context factory, which creates KContext instances and enforces their time and
 * instruction limits from the instruction-observer callback. The static block registers it as the
 * global factory when the class loads, so Context.enter in KContext.begin returns a KContext.
 */
package kd.bos.script.jsengine;

import kd.bos.script.exception.ScriptCPUAbuseException;
import kd.bos.script.exception.ScriptTimeoutException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * 
 * 创建脚本执行器上下文ScriptContext。
 * 
 *
 */
public class KContextFactory extends ContextFactory {

	private static KContextFactory global = new KContextFactory();	
	
	static {
		// Initialize GlobalFactory with custom factory
		initGlobal(global);
	}

	// 由静态初始化完成全局工厂设置，调用此方法仅触发类加载
	public static void init() {
	}

	@Override
	protected Context makeContext() {
		return new KContext(this);
	}

	@Override
	protected void observeInstructionCount(Context ctx, int instructionCount) {
		KContext kctx = (KContext) ctx;

		// Measures elapsed time from the startTime recorded by init. For example, with a 600000 ms
		// timeout, a script 600001 ms in throws at the next callback.
		long timeout = kctx.isDebugModel() ? kctx.getDebugTimeout() : kctx.getTimeout();
		if (timeout > 0) {
			long ts = System.currentTimeMillis() - kctx.getStartTime();
			if (ts > timeout) {
				throw new ScriptTimeoutException("脚本运行超时：" + ts + "ms>" + timeout + "ms。");
			}
		}

		if (kctx.getMaxInstructions() > 0) {
			// Counts accumulate across callbacks. With a threshold of 100000 and a maximum of
			// 100000000, the 1001st callback brings the total to 100100000 and throws.
			kctx.setCurrentInstructions(kctx.getCurrentInstructions() + instructionCount);
			if (kctx.getCurrentInstructions() > kctx.getMaxInstructions()) {
				throw new ScriptCPUAbuseException(
						"CPU指令数超限：" + kctx.getCurrentInstructions() + ">" + kctx.getMaxInstructions() + "。");
			}
		}
	}

}
