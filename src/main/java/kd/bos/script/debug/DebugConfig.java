/*
 * Keeps the debug switch in the system property script.debug.enable, which is read on every check,
 * so setDebugEnabled affects the whole process. checkDebugEnabled throws IllegalStateException
 * while the switch is off.
 */
package kd.bos.script.debug;

/**
 * 调试相关的配置信息
 *
 */
public class DebugConfig {

	/**
	 * 调试开关
	 */
	public static final String debug_enable = "script.debug.enable";
	
	/**
	 * 当前是否允许调试。
	 * @return true ：允许调试，false：不允许调试
	 */
	public static boolean isDebugEnabled(){
		return Boolean.getBoolean(debug_enable);
	}
	
	/**
	 * 设置系统执行脚本时是否允许使用调试功能。
	 * @param enable true ：允许调试，false：不允许调试
	 */
	public static void setDebugEnabled(boolean enable){
		System.setProperty(debug_enable, String.valueOf(enable));
	}
	
	/**
	 * 校验当前是否允许进行脚本调试，不允许时抛出异常。
	 */
	public static void checkDebugEnabled(){
		if (!isDebugEnabled()) {
			throw new IllegalStateException("系统当前禁止使用调试模式。");
		}
	}
}
