package kd.bos.script.debug;

/**
 * 调试线程类型。
 * 
 * <p>
 * 	
 * 	 main：调试的主线程，调起脚本的线程。
 * 	 
 * 	 cmd：在main线程调试中，执行调试的cmd线程。
 * 
 *
 */
public enum DebugThreadType {
	
	/**
	 * DebugManager.currentIsDebugMainThread checks for this value along with a non-null thread
	 * debug id.
	 */
	main,
	
	cmd;
}
