package kd.bos.script.debug;

/**
 * 调试器缓存功能。
 *
 */
public interface DebugCache extends AutoCloseable{
	
	/**
	 * 从调试器缓存中获取数据。
	 * @param key 名称
	 * @return 与给定名称匹配的数据
	 */
	Object get(String key);
	
	/**
	 * 用给定的名称、数据存入调试器缓存中。
	 * @param key 名称
	 * @param value 数据
	 */
	void set(String key, Object value);
	
	/**
	 * 缓存名称集合。
	 * @return DebugPropertyNames实例
	 */
	static DebugPropertyNames names() {
		// Always the same shared instance, whose fields are the reserved cache key names.
		return DebugPropertyNames.instance;
	}
}
