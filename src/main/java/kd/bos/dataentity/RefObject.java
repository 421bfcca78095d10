package kd.bos.dataentity;

/**
 * 引用传递对象
 * 
 * @param <T>
 *            引用类型
 */
public class RefObject<T> {

	/**
	 * 引用传递的对象
	 */
	public T argvalue;

	/**
	 * 初始化 **引用数据对象** 的构造函数
	 */
	public RefObject() {

	}

	/**
	 * 
	 * 带初始值的构造方法
	 * 
	 * @param value 初始值
	 */
	public RefObject(T value) {
		this.argvalue = value;
	}

	/**
	 * 获取引用值
	 * 
	 * @return 引用值
	 */
	public T getValue() {
		return this.argvalue;
	}

	/**
	 * 设置引用值
	 * 
	 * @param value 引用值
	 */
	public void setValue(T value) {
		this.argvalue = value;
	}

	@Override
	public String toString() {
		// An unset value renders as "null" rather than throwing.
		return String.valueOf(this.argvalue);
	}
}
