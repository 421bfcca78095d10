/*
 * Holds one process-wide strict-mode flag. It starts from the system property script.strict_model,
 * which defaults to false, and setStrictMode can change it at runtime.
 */
package kd.bos.script;

/**
 * 脚本引擎配置，用来配置脚本引擎的行为。
 *
 */
public final class ScriptConfig {

	private ScriptConfig() {
	}
	
	// 严格模式开关
	private static boolean strictModel = Boolean
			.valueOf(System.getProperty("script.strict_model", "false"));
	
	/**
	 * 是否运行在严格模式下。
	 * @return true:严格模式，false:非严格模式
	 */
	public static boolean isStrictMode() {
		return strictModel;
	}
	
	/**
	 * 设置是否运行在严格模式下。
	 * @param strict true:严格模式，false:非严格模式
	 */
	public static void setStrictMode(boolean strict) {
		strictModel = strict;
	}
	

}
