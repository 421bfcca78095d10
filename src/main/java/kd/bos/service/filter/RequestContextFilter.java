/*
 * A Dubbo filter active on both sides that carries the caller's RequestContext across the call. On
 * the consumer side it attaches a KDInvokeContext and the client instance id, audits the call, and
 * wraps the result with that context. It strips the context attachment afterwards. On the provider
 * side it takes that attachment and restores request context, debug info and trace id on the
 * thread. It then runs the call, attaches the current MserviceStatus, and clears thread state in a
 * fixed order whatever the outcome.
 */
package kd.bos.service.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;

import java.util.Map;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.db.tx.TX;
import kd.bos.dubbo.context.KDInvokeContext;
import kd.bos.dubbo.debug.DebugUtil;
import kd.bos.dubbo.rpc.ResultWrapper;
import kd.bos.instance.Instance;
import kd.bos.service.MserviceStatus;
import kd.bos.service.MserviceStatusManger;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ThreadLocals;

@Activate(group = { "provider", "consumer" }, order = 1000, before = "exception")
public class RequestContextFilter implements Filter {
	private static final String audit_name = "dubbo_cost";

	public static final String CLIENT_INSTANCE_ID = "clientInstanceId";

	// the attachment that carries the KDInvokeContext (an object, which Hessian sends with the call)
	private static final String INVOKE_CONTEXT = "kdInvokeContext";

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		if (RpcContext.getContext().isConsumerSide()) {
			return invokeConsumerSide(invoker, invocation);
		} else {
			return invokeProviderSide(invoker, invocation);
		}
	}

	private Result invokeConsumerSide(Invoker<?> invoker, Invocation invocation) {
		ResultWrapper wrapper;
		try {
			KDInvokeContext ctx = setupConsumerSideContext(invocation);

			try (Auditable audit = Audit.audit(audit_name,
					new Object[] { "consumer", invocation.getAttachment("interface"), invocation.getMethodName() })) {
				wrapper = new ResultWrapper(invoker.invoke(invocation), ctx);
			}
		} finally {
			// Runs even when the call fails, so the context object is always removed from the
			// invocation's attachments.
			takeContext(invocation);
		}
		return wrapper;
	}

	private KDInvokeContext setupConsumerSideContext(Invocation invocation) throws RpcException {
		KDInvokeContext ctx = new KDInvokeContext();
		ctx.setRequestContext(RequestContext.get());
		// Calls with no RequestContext on this thread are refused before any remote call is made.
		if (ctx.getRequestContext() == null) {
			throw new RpcException("无请求上下文(未登录)，不允许调用微服务。");
		}
		((Map) invocation.getAttachments()).put(INVOKE_CONTEXT, ctx);
		((RpcInvocation) invocation).setAttachment(CLIENT_INSTANCE_ID, Instance.getInstanceId());

		return ctx;
	}

	// Returns the context attachment and removes it from the invocation; null when absent.
	private KDInvokeContext takeContext(Invocation invocation) {
		KDInvokeContext ctx = (KDInvokeContext) ((Map) invocation.getAttachments()).get(INVOKE_CONTEXT);
		if (ctx != null) {
			invocation.getAttachments().remove(INVOKE_CONTEXT);
			return ctx;
		} else {
			return null;
		}
	}

	private void setupProviderSideContext(KDInvokeContext ctx) {
		RequestContext rc = ctx.getRequestContext();
		RequestContext.set(rc);
		DebugUtil.setupThreadDebug(rc.getDebugInfo());

		RequestContextThreadBinder.bind(rc);

		TraceIdUtil.setCurrentTraceId(rc.getTraceId());

	}

	private Result invokeProviderSide(Invoker<?> invoker, Invocation invocation) {
		// Taken before the call so provider code no longer sees it among the attachments; a
		// missing context skips thread setup and status reporting.
		KDInvokeContext ctx = takeContext(invocation);
		try {
			return DebugUtil.invoke(ctx, () -> {
				if (ctx != null) {
					setupProviderSideContext(ctx);
				}

				try (Auditable audit = Audit.audit(audit_name, new Object[] { "provider", invocation.getAttachment("interface"), invocation.getMethodName() })) {
					Result result = invoker.invoke(invocation);
					MserviceStatus servicestatus=MserviceStatusManger.getMserviceStatus();
					if (ctx != null) {
						ctx.setStatus(servicestatus);
					}
					return new ResultWrapper(result, ctx);
				}
			}, () -> (invoker.getInterface().getName() + "." + invocation.getMethodName() + "("
					+ DebugUtil.argumentsInfo(invocation.getArguments()) + ")"));
		} catch (Throwable t) {
			// Records the failure for TX before rethrowing it wrapped as an RpcException.
			TX.setResponseException(t);
			throw new RpcException(t);
		} finally {
			// Nested finally blocks make each cleanup step run even if an earlier one throws; the
			// request context is cleared last.
			try {
				TX.checkLeak();
			} finally {
				try {
					Audit.finallyAudit();
				} finally {
					try {
						ThreadLocals.release();
					} finally {
						RequestContext.set(null);
					}
				}
			}

		}
	}
}
