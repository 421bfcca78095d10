package kd.bos.script;

import java.util.Map;

/**
 * 表脚本信息。
 * 
 * <p>
 * 用于脚本自描述，封装脚本名、脚本内容和脚本属性。
 * 
 *
 */
public interface ScriptInfo {

	/**
	 * 按序号生成脚本名。
	 */
	static String scriptNameOf(int no) {
		// For example, no 3 gives "script-3", and -1 gives "script--1".
		return "script-" + no;
	}

	/**
	 * 是否是系统环境脚本。
	 * 
	 * @return 是否系统脚本
	 */
	boolean isSystem();
	
	/**
	 * 脚本名称。
	 * 
	 * @return 脚本名。
	 */
	String getName();

	/**
	 * 脚本内容。
	 * 
	 * @return 脚本文本。
	 */
	String getContent();

	/**
	 * 脚本属性。
	 * 
	 * @return 名值属性。
	 */
	Map<String, String> getProperties();

	/**
	 * 脚本是否可调试。
	 * 
	 * @return true/false
	 */
	boolean debugable();

}
