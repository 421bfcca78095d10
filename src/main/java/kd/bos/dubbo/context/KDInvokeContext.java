/*
 * Serializable holder that pairs a request's RequestContext with an MserviceStatus so both can
 * travel with an invocation. Both fields stay null until set, and serialising succeeds only if
 * their values are serializable too.
 */
package kd.bos.dubbo.context;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.service.MserviceStatus;

public class KDInvokeContext implements Serializable {
	
	private static final long serialVersionUID = 276953215200647429L;
	private RequestContext requestContext;
	private MserviceStatus status;

	public RequestContext getRequestContext() {
		return requestContext;
	}

	public void setRequestContext(RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	public MserviceStatus getStatus() {
		return status;
	}

	public void setStatus(MserviceStatus mserviceStatus) {
		this.status = mserviceStatus;
	}
}
