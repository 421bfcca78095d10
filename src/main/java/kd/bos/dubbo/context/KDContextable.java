/*
 * Lets an object carry a KDInvokeContext through a getter and setter.
 */
package kd.bos.dubbo.context;

public interface KDContextable {
	void setInvokeContext(KDInvokeContext invokeContext);

	KDInvokeContext getInvokeContext();
}
