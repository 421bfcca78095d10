/*
 * The class has no setters, and BroadcastService writes it with ObjectOutputStream, so every
 * element of params must itself be serializable.
 */
package kd.bos.mq.broadcast;

import java.io.Serializable;

/**
 * 广播消息: 发送节点与要在各节点执行的静态方法及其参数
 */
public class BroadcastItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String instanceid;

	private String className;

	private String method;

	private Object[] params;

	public BroadcastItem(String instanceid, String className, String method, Object[] params) {
		this.instanceid = instanceid;
		this.className = className;
		this.method = method;
		// The array is stored and later returned as given, without being copied.
		this.params = params;
	}

	public String getInstanceid() {
		return instanceid;
	}

	public String getClassName() {
		return className;
	}

	public String getMethod() {
		return method;
	}

	public Object[] getParams() {
		return params;
	}

}
