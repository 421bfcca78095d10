package kd.bos.script;

/**
 * 标记脚本对象适配器接口。
 * <p>
 * 		用来透传拿到被包装的对象，比如NativeJavaObject、NativeJavaArray，或任何JS对象。
 *
 */
public interface ScriptWrapper<T> extends ScriptObject{
	
	/**
	 * 取得被包装的对象。
	 * 
	 * @return 被包装的对象
	 */
	T unwrap();

}
