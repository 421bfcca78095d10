package kd.bos.service;

/**
 * <h1> Dubbo调用接口,调用远程动态服务
 */
public interface DispatchService {
    /**
     * <h1> 调用服务的方法
     * @param appId   参数1：服务的应用ID
     * @param serviceName  参数2: 服务名称
     * @param methodName   参数3:服务方法名称
     * @param args         参数4:传递的参数
     * @return Object 返回值
     */
	public Object invoke(String appId, String serviceName, String methodName,Object... args);
}
