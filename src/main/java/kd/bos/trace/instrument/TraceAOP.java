/*
 * Base for AOP hooks that open a trace span before a proxied call and close it after. Both hooks
 * act only while Tracer reports tracing is on. Both ask getTraceInfo about the same method, so
 * after closes only for calls that before would have opened. Subclasses supply the span name, type
 * and tags through getTraceInfoImpl and may skip methods through exclude.
 */
package kd.bos.trace.instrument;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import kd.bos.trace.Tracer;

/**
 * 服务调用的基类
 */
public abstract class TraceAOP implements AOP {

    protected class TraceInfo {
        public String spanName;
        public String type;
        public HashMap<String, String> tags;

        /**
         * Creates the map on the first tag, so a TraceInfo without tags keeps tags null, which
         * before checks for.
         */
        public void addTag(String key, String value) {
            if (tags == null)
                tags = new HashMap();
            tags.put(key, value);
        }
    }

    /**
     * 判断要不要进行追踪
     *
     * @param method
     * @param args
     * @return
     */
    protected TraceInfo getTraceInfo(Method method, Object[] args) {
        // A null result means no span: non-public methods and excluded names are never traced.
        if (!Modifier.isPublic(method.getModifiers()))
            return null;
        if (exclude(method.getName()))
            return null;
        return getTraceInfoImpl(method, args);
    }

    /**
     * Excludes nothing by default; subclasses override it to skip methods by name.
     */
    protected boolean exclude(String name) {
        return false;
    }

    protected abstract TraceInfo getTraceInfoImpl(Method method, Object[] args);

    @Override
    public void before(Object proxy, Method method, Object[] args) {
        if (Tracer.isTracing()) {
            TraceInfo info = getTraceInfo(method, args);
            if (info != null) {
                Tracer.create(info.type, info.spanName);
                if (info.tags != null)
                    for (Map.Entry<String, String> entry : info.tags.entrySet())
                        Tracer.addTag(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void after(Object proxy, Method method, Object[] args, Object result) {
        if (Tracer.isTracing()) {
            TraceInfo info = getTraceInfo(method, args);
            if (info != null) {
                // Closes the span that before opened for this call; the result or exception is not
                // recorded on it.
                Tracer.close();
            }
        }
    }


}
