/*
 * One shared set of debugger cache key names, reached through DebugCache.names(). Every name
 * carries the "_inner_" prefix, so context is "_inner_context".
 */
package kd.bos.script.debug;

/**
 * 调试器缓存名称集合。
 *
 */
public class DebugPropertyNames {
	
	public static final DebugPropertyNames instance = new DebugPropertyNames();
	
	/**
	 * Private, so instance stays the only object of this class.
	 */
	private DebugPropertyNames() {
	}
	
	// 内部缓存名前缀
	public final String _inner_prefix = "_inner_";

	// 上下文缓存名
	public final String context = _inner_prefix + "context";

	// 调试主线程缓存名
	public final String debug_main_thread = _inner_prefix + "debug_main_thread";
	
	// 调试命令线程缓存名
	public final String debug_cmd_thread = _inner_prefix + "debug_cmd_thread";
	
	// 调试回退缓存名
	public final String debug_step_back = _inner_prefix + "debug_step_back";
	
	// FormView的缓存名称
	public final String formservice_formview = _inner_prefix + "formservice_formview";
	
	// 调用结果的缓存名称
	public final String formservice_results = _inner_prefix + "formservice_results";
}
