/*
 * Runs a wrapped task on a pool thread under a captured request context. On each run it stamps a
 * new trace id, restores the context, then runs the task inside a tenant-tagged trace span that is
 * closed whether the task returns or throws.
 */
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;

public class RequestContextRunnable implements Runnable {
    /**
     * The same context object is kept and updated by every run of this wrapper.
     */
    private final RequestContext requestContext;

    private final Runnable task;

    public RequestContextRunnable(Runnable task, RequestContext requestContext) {
        this.task = task;
        this.requestContext = requestContext;
    }

    public void run() {
        String traceId = TraceIdUtil.createTraceIdString();
        // Each run gets a fresh trace id, set on the captured context before that context is
        // restored onto this pool thread.
        this.requestContext.setTraceId(traceId);
        RequestContextCreator.restoreForThreadPool(this.requestContext);
        TraceSpan span = Tracer.create("ThreadPool", "runWithRequestContext");
        try {
            span.addTag("tenantId", this.requestContext.getTenantId());
            this.task.run();
            if (span != null)
                span.close();
        } catch (Throwable throwable) {
            if (span != null)
                try {
                    span.close();
                } catch (Throwable closeError) {
                    // A failure while closing the span is attached to the task's error rather than
                    // replacing it, so callers still see the original throwable.
                    throwable.addSuppressed(closeError);
                }
            throw throwable;
        }
    }
}
