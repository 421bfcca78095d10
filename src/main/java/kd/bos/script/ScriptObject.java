package kd.bos.script;

/**
 * 标记该接口的对象，代表脚本对象，一般用于JS脚本对象。
 * 
 * <p>
 * 每个接口的对象，保证有一个__release方法。
 * 
 *
 */

public interface ScriptObject {

	/**
	 * 脚本对象释放时，调用的方法。
	 */
	default void __release() {
	}

	/**
	 * 访问脚本对象中未定义的属性时，调用此方法取值。
	 * @param propertyName 未被定义的属性名
	 * @return 该属性的值，默认为null
	 */
	default Object __getUndefinedProperty(String propertyName) {
		// Override to supply values for properties the object does not define.
		return null;
	}
}
