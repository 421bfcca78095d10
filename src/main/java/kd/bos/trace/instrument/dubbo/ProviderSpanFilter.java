/*
 * Dubbo provider-side filter that acts when both trace switches are on. It joins the caller's
 * trace from the RpcContext attachments and opens a child span named after the local IP and
 * method, or opens a fresh span when no trace arrived. The child span is tagged with the short
 * interface name, and its headers are written back into the attachments before the call.
 * Afterwards the joined remote span gets "ss" and is stopped and reported here, while the child
 * span is closed through the tracer.
 */
package kd.bos.trace.instrument.dubbo;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.Map;

import kd.bos.trace.TraceConfig;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanInjector;
import kd.bos.trace.reporter.InnerSpanReporterFactory;
import kd.bos.trace.sampler.NeverSampler;
import kd.bos.util.NetAddressUtils;

@Activate(group = {"provider"}, order = -7000)
public class ProviderSpanFilter implements Filter {
	DubboSpanExtractor spanExtractor = new DubboSpanExtractor();
	SpanInjector<RpcContext> spanInjector = new DubboSpanInjector();
	InnerSpanReporter spanReporter = InnerSpanReporterFactory.getSpanReporter();
	String ip = NetAddressUtils.getLocalIpAddress();

	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		boolean isTraceDubbo = (DubboTraceProperties.isTraceEnable()) && (TraceConfig.isTraceEnable());
		InnerTracer tracer = null;
		InnerSpan parentSpan = null;
		InnerSpan childSpan = null;
		try {
			tracer = InnerFactory.getTracer();
			if (isTraceDubbo) {
				Map<String, String> attachments = RpcContext.getContext().getAttachments();

				parentSpan = this.spanExtractor.joinTrace(RpcContext.getContext());
				// If there is no incoming trace id but the sampled flag is an explicit "0", the
				// new root span uses NeverSampler, so the caller's choice not to sample still
				// holds.
				boolean skip = "0".equals(attachments.get("X-B3-Sampled"));
				String spanName = "provider(" + this.ip + ")" + invocation.getMethodName();
				if (parentSpan != null) {
					childSpan = tracer.createSpan(spanName, parentSpan);
					// Server receive is logged on the remote parent when one exists, otherwise on
					// the new span. The finally block mirrors this for "ss".
					parentSpan.logEvent("sr");
				} else {
					if (skip) {
						childSpan = tracer.createSpan(spanName, NeverSampler.INSTANCE);
					} else {
						childSpan = tracer.createSpan(spanName);
					}
					childSpan.logEvent("sr");
				}

				childSpan.tag("service", getServiceName(invoker));

				this.spanInjector.inject(childSpan, RpcContext.getContext());
			}
			return invoker.invoke(invocation);
		} finally {
			if (isTraceDubbo) {
				if (parentSpan != null) {
					parentSpan.logEvent("ss");
					// The joined span was built by the extractor rather than opened by the tracer,
					// so it is stopped and handed to the reporter directly.
					parentSpan.stop();
					this.spanReporter.report(parentSpan);
				} else if (childSpan != null) {
					childSpan.logEvent("ss");
				}
				// childSpan stays null if an exception came before it was assigned, so it is
				// closed only when it was actually created.
				if (childSpan != null) {
					tracer.close(childSpan);
				}
			}
		}
	}

	private String getServiceName(Invoker<?> invoker) {
		String type = invoker.getUrl().getParameter("interface");
		return type.substring(type.lastIndexOf(".") + 1);
	}
}
