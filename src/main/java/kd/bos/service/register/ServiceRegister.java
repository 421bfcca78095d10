package kd.bos.service.register;

/**
 * <h1>  服务注册类--主要是通过动态服务配置{@link ServiceRegister#impl}达到服务注册功能
 * 
 */
public abstract class ServiceRegister {

	private static ServiceRegister impl;

	/**
	 * <h1> 消费者注册结果
	 * @param name 注册到ZK的服务名称
	 * @param config 注册的本机配置信息
	 */
	protected abstract void registerConsumer0(String name, String config);

	/**
	 * <h1> 提供者注册结果
	 * @param name 注册到ZK的服务名称
	 * @param config 注册的本机配置信息
	 */
	protected abstract void registerService0(String name, String config);

	/**
	 * <h1> 设置动态服务配置
	 * @param impl
	 */
	public static void setImpl(ServiceRegister impl) {
		// A null argument is ignored, so an implementation once set cannot be cleared.
		if(impl == null){
			return;
		}
		ServiceRegister.impl = impl;
	}

	/**
	 * <h1> 暴露给客户调用的接口---消费者注册
	 * @param name
	 * @param config
	 */
	public static void registerConsumer(String name, String config) {
		// setImpl must have received a non-null value first, or this throws NullPointerException.
		impl.registerConsumer0(name, config);
	}

	/**
	 * <h1> 暴露给客户调用的接口---提供者注册
	 * @param name
	 * @param config
	 */
	public static void registerService(String name, String config) {
		impl.registerService0(name, config);
	}

}
