/*
 * Dubbo consumer-side filter that acts only when both the dubbo switch and the global trace switch
 * are on. It records the full invoker URL in ThreadTruck, opens a span named after the local IP
 * and method, tags it with the short interface name, writes its trace headers into the RpcContext
 * attachments and logs "cs". After the call, whether it succeeds or throws, it logs "cr" on the
 * tracer's current span and closes that span.
 */
package kd.bos.trace.instrument.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanInjector;
import kd.bos.util.NetAddressUtils;

@Activate(group = {"consumer"}, order = -9000)
public class ConsumerSpanFilter implements Filter {
	SpanInjector<RpcContext> spanInjector = new DubboSpanInjector();
	String ip = NetAddressUtils.getLocalIpAddress();

	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		boolean isTraceDubbo = (DubboTraceProperties.isTraceEnable()) && (TraceConfig.isTraceEnable());
		InnerTracer tracer = null;
		try {
			tracer = InnerFactory.getTracer();
			if (isTraceDubbo) {
				URL url = invoker.getUrl();
				ThreadTruck.put("trace.dubbo.url", url.toFullString());
				String spanName = "consumer(" + this.ip + ")" + invocation.getMethodName();

				InnerSpan newSpan = tracer.createSpan(spanName);

				newSpan.tag("service", getServiceName(invoker));
				this.spanInjector.inject(newSpan, RpcContext.getContext());
				newSpan.logEvent("cs");
			}
			return invoker.invoke(invocation);
		} finally {
			// The span that gets closed is whatever is current on the tracer when the call
			// returns, which is expected to be the one created above.
			if (isTraceDubbo && tracer.isTracing()) {
				InnerSpan span = tracer.getCurrentSpan();
				span.logEvent("cr");
				tracer.close(span);
			}
		}
	}

	private String getServiceName(Invoker<?> invoker) {
		String type = invoker.getUrl().getParameter("interface");
		// Keeps the text after the last dot, so a.b.OrderService gives OrderService. With no dot,
		// lastIndexOf returns -1 and the whole name is kept.
		return type.substring(type.lastIndexOf(".") + 1);
	}
}
