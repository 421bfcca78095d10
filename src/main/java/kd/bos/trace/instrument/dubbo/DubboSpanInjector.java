/*
 * Writes a span's identity into the Dubbo RpcContext attachments so the provider can join the
 * trace. It sends the hex trace, span and parent ids, the name, a "1"/"0" sampled flag, the
 * service tag and the process id.
 */
package kd.bos.trace.instrument.dubbo;

import com.alibaba.dubbo.rpc.RpcContext;

import java.util.Map;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.SpanInjector;

public class DubboSpanInjector implements SpanInjector<RpcContext> {

	public void inject(InnerSpan span, RpcContext carrier) {
		Map<String, String> attachments = carrier.getAttachments();
		long traceId = span.getTraceId();
		// A zero id is skipped, so a span without a trace id leaves the key absent and the
		// extractor returns null.
		if (traceId != 0L) {
			attachments.put("X-B3-TraceId", InnerSpan.idToHex(traceId));
		}

		long spanId = span.getSpanId();
		if (spanId != 0L) {
			attachments.put("X-B3-SpanId", InnerSpan.idToHex(spanId));
		}

		attachments.put("X-Span-Name", span.getName());
		attachments.put("X-B3-Sampled", span.isExportable() ? "1" : "0");

		attachments.put("service", span.tags().get("service"));

		// Only the first parent is sent. If it is absent or zero, the key is omitted.
		Long parentId = span.getParents().size() > 0 ? span.getParents().get(0) : null;
		if ((parentId != null) && (!parentId.equals(Long.valueOf(0L)))) {
			attachments.put("X-B3-ParentSpanId", InnerSpan.idToHex(parentId.longValue()));
		}

		attachments.put("X-Process-Id", span.getProcessId());
	}
}
