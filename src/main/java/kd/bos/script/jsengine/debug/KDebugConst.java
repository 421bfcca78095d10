/*
 * Constants for the script debugger: a wait span, an inner-name prefix and result key names.
 */
package kd.bos.script.jsengine.debug;

public final class KDebugConst {
	public static final long debug_step_wait_seconds=600L;
	
	public static final String inner_name_prefix="__";
	
	public static final String result_type="$$type";
	
	public static final String result_this="this";
	public static final String result_local="local";
	
}
