/*
 * Rebuilds a remote span from the B3-style attachments that DubboSpanInjector writes into the
 * RpcContext on the caller side. It returns null when no trace id is present. Otherwise it records
 * the trace id as the thread's current one and builds a span marked remote, copying the name,
 * process id, service tag and parent only when they are present.
 */
package kd.bos.trace.instrument.dubbo;

import com.alibaba.dubbo.rpc.RpcContext;

import java.util.Map;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.SpanExtractor;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

public class DubboSpanExtractor implements SpanExtractor<RpcContext> {

	public InnerSpan joinTrace(RpcContext carrier) {
		Map<String, String> attachments = carrier.getAttachments();
		if (!attachments.containsKey("X-B3-TraceId")) {
			return null;
		}
		// Only an explicit "0" marks the span as not exportable. A missing or different value
		// leaves the builder's setting untouched.
		boolean sampleSkip = "0".equals(attachments.get("X-B3-Sampled"));
		String traceIdStr = attachments.get("X-B3-TraceId");
		long traceId = InnerSpan.hexToId(traceIdStr);
		long spanId = InnerSpan.hexToId(attachments.get("X-B3-SpanId"));
		String spanName = attachments.get("X-Span-Name");
		String processId = attachments.get("X-Process-Id");
		String peerService = attachments.get("service");
		TraceIdUtil.setCurrentTraceId(traceIdStr);
		InnerSpan.SpanBuilder builder = InnerSpan.builder().traceId(traceId).spanId(spanId);
		if (StringUtils.isNotEmpty(processId)) {
			builder.processId(processId);
		}
		if (StringUtils.isNotEmpty(spanName)) {
			builder.name(spanName);
		}
		if (StringUtils.isNotEmpty(peerService)) {
			builder.tag("service", peerService);
		}
		String parentId = attachments.get("X-B3-ParentSpanId");
		// The injector omits this key when the first parent is absent or zero, so a plain null
		// check is enough to detect a root span.
		if (parentId != null) {
			builder.parent(InnerSpan.hexToId(parentId));
		}
		builder.remote(true);
		if (sampleSkip) {
			builder.exportable(false);
		}
		return builder.build();
	}
}
