package kd.bos.dubbo;

/**
 * 自定义序列化接口定义
 * <p>
 * 当存在自定义序列化实现的时候，dubbo进入自定义序列化分支
 */
public interface CustomSerializable<T> {
	/**
	 * 序列化结果输出
	 */
	byte[] writeObject(T value);

	/**
	 * 反序列化为指定类
	 */
	T readObject(byte[] bytes);

}
