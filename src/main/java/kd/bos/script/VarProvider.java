package kd.bos.script;

/**
 * 变量提供者接口。
 *
 */
public interface VarProvider {

	/**
	 * 变量取值。
	 * 
	 * @param name 变量名称
	 * @param dft 默认值，可能为null
	 * @return 变量值
	 */
	Object get(String name, Object dft);
}
