package kd.bos.dubbo.rpc;

import com.alibaba.dubbo.rpc.Result;

import java.util.Map;

import kd.bos.dubbo.context.KDContextable;
import kd.bos.dubbo.context.KDInvokeContext;

/**
 * A call's Result together with the KDInvokeContext the call was made with; on the provider the
 * context holds this node's MserviceStatus. Every Result member answers from the wrapped result.
 */
public class ResultWrapper implements Result, KDContextable {

	private final Result result;
	private KDInvokeContext invokeContext;

	public ResultWrapper(Result result, KDInvokeContext invokeContext) {
		this.result = result;
		this.invokeContext = invokeContext;
	}

	@Override
	public void setInvokeContext(KDInvokeContext invokeContext) {
		this.invokeContext = invokeContext;
	}

	@Override
	public KDInvokeContext getInvokeContext() {
		return invokeContext;
	}

	@Override
	public Object getValue() {
		return result.getValue();
	}

	@Override
	public Throwable getException() {
		return result.getException();
	}

	@Override
	public boolean hasException() {
		return result.hasException();
	}

	@Override
	public Object recreate() throws Throwable {
		return result.recreate();
	}

	@Override
	@Deprecated
	public Object getResult() {
		return result.getResult();
	}

	@Override
	public Map<String, String> getAttachments() {
		return result.getAttachments();
	}

	@Override
	public String getAttachment(String key) {
		return result.getAttachment(key);
	}

	@Override
	public String getAttachment(String key, String defaultValue) {
		return result.getAttachment(key, defaultValue);
	}
}
