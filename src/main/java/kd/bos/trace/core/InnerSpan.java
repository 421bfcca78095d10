/*
 * Holds one trace span: trace and span ids, parent ids, timing, tags, timestamped logs, baggage,
 * and the span that was current before it as saved span. Spans come from SpanBuilder, whose build
 * passes its values to a constructor that may start the clock, or from the copy constructor, which
 * gives an existing span a different saved span while sharing its collections. Timing uses a
 * nanosecond start when the builder gave no begin, and millisecond wall times otherwise; stop
 * fixes the duration once.
 */
package kd.bos.trace.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.trace.util.TraceIdUtil;

public class InnerSpan implements SpanContext {
    public static final String SAMPLED_NAME = "X-B3-Sampled";
    public static final String PROCESS_ID_NAME = "X-Process-Id";
    public static final String PARENT_ID_NAME = "X-B3-ParentSpanId";
    public static final String TRACE_ID_NAME = "X-B3-TraceId";
    public static final String SPAN_NAME_NAME = "X-Span-Name";
    public static final String SPAN_ID_NAME = "X-B3-SpanId";
    //true if the metrics of this span should be exported else false
    public static final String SPAN_EXPORT_NAME = "X-Span-Export";
    public static final String SPAN_FLAGS = "X-B3-Flags";

    public static final String SPAN_BAGGAGE_HEADER_PREFIX = "baggage";

    /**
     * Filled in by the static block; it holds seven of the header names, leaving out X-B3-Flags
     * and the baggage prefix.
     */
    public static final Set<String> SPAN_HEADERS;
    public static final String SPAN_SAMPLED = "1";
    public static final String SPAN_NOT_SAMPLED = "0";
    public static final String SPAN_LOCAL_COMPONENT_TAG_NAME = "lc";
    public static final String SPAN_ERROR_TAG_NAME = "error";
    public static final String CLIENT_RECV = "cr";
    public static final String CLIENT_SEND = "cs";
    public static final String SERVER_RECV = "sr";
    public static final String SERVER_SEND = "ss";
    public static final String SPAN_PEER_SERVICE_TAG_NAME = "peer.service";
    public static final String INSTANCEID = "instance_id";
    /**
     * Wall-clock start in milliseconds; zero means not started.
     */
    private final long begin;
    /**
     * Wall-clock end in milliseconds; stays zero until stop runs or the builder supplies an end.
     */
    private long end = 0;
    private final String name;
    private final long traceId;
    private List<Long> parents;
    private final long spanId;
    private boolean remote;
    private boolean exportable;
    private final Map<String, String> tags;
    private final String processId;
    private final Collection<Log> logs;
    private final InnerSpan savedSpan;
    private final Map<String, String> baggage;
    /**
     * Monotonic start from nanoTime; null when the builder supplied begin, so durations then come
     * from millisecond differences.
     */
    private final Long startNanos;
    /**
     * Null while the span runs; once set, stop changes nothing and isRunning is false.
     */
    private Long durationMicros;

    /**
     * Copy used by continueSpan: same ids, timing and flags, and the very same tag, log, baggage
     * and parent collections as current, so a tag added through either object shows in both; only
     * savedSpan differs.
     */
    public InnerSpan(InnerSpan current, InnerSpan savedSpan) {

        // These defaults are overwritten by the assignments that follow.
        this.parents = new ArrayList(1);
        this.remote = false;
        this.exportable = true;
        this.begin = current.getBegin();
        this.end = current.getEnd();
        this.name = current.getName();
        this.traceId = current.getTraceId();
        this.parents = current.getParents();
        this.spanId = current.getSpanId();
        this.remote = current.isRemote();
        this.exportable = current.isExportable();
        this.processId = current.getProcessId();
        this.tags = current.tags;
        this.logs = current.logs;
        this.startNanos = current.startNanos;
        this.durationMicros = current.durationMicros;
        this.baggage = current.baggage;
        this.savedSpan = savedSpan;
    }

    InnerSpan(SpanBuilder builder) {
        this.parents = new ArrayList(1);
        this.remote = false;
        this.exportable = true;
        // With a supplied begin no nano start is kept, so stop and getAccumulatedMicros use
        // millisecond differences; sampledSpan relies on this to keep the original start.
        if (builder.begin > 0L) {
            this.startNanos = null;
            this.begin = builder.begin;
        } else {
            this.startNanos = nanoTime();
            this.begin = System.currentTimeMillis();
        }

        // A supplied end fixes the duration at once, e.g. begin 1000 and end 1250 give 250000
        // micros, so the span is not running and stop leaves it as is.
        if (builder.end > 0L) {
            this.end = builder.end;
            this.durationMicros = (this.end - this.begin) * 1000L;
        }

        // A null name becomes empty, so getName never returns null.
        this.name = builder.name != null ? builder.name : "";
        this.traceId = builder.traceId;
        this.parents.addAll(builder.parents);
        this.spanId = builder.spanId;
        this.remote = builder.remote;
        this.exportable = builder.exportable;
        this.processId = builder.processId;
        this.savedSpan = builder.savedSpan;
        // Builder contents are copied into new concurrent collections, so later builder changes do
        // not reach the span; ConcurrentHashMap rejects nulls, so a null tag or baggage key or
        // value in the builder throws NullPointerException here.
        this.tags = new ConcurrentHashMap();
        this.tags.putAll(builder.tags);
        this.logs = new ConcurrentLinkedQueue();
        this.logs.addAll(builder.logs);
        this.baggage = new ConcurrentHashMap();
        this.baggage.putAll(builder.baggage);
    }

    public static SpanBuilder builder() {
        return new SpanBuilder();
    }

    /**
     * Once durationMicros is set, later calls change nothing. Otherwise end is stamped if still
     * zero, and the duration comes from nano time with a floor of one microsecond (400 ns elapsed
     * gives 1), or from end minus begin times 1000 when there is no nano start.
     */
    public synchronized void stop() {
        if (this.durationMicros == null) {
            if (this.begin == 0L) {
                throw new IllegalStateException("Span for " + this.name + " has not been started");
            }

            if (this.end == 0L) {
                this.end = System.currentTimeMillis();
            }

            if (this.startNanos != null) {
                this.durationMicros = Math.max(1L, (this.nanoTime() - this.startNanos) / 1000L);
            } else {
                this.durationMicros = (this.end - this.begin) * 1000L;
            }
        }

    }

    /**
     * Truncates microseconds, e.g. 1999 micros give 1 ms.
     */
    @Deprecated
    public synchronized long getAccumulatedMillis() {
        return this.getAccumulatedMicros() / 1000L;
    }

    /**
     * Returns the fixed duration once stopped, zero if never started, and otherwise the time
     * elapsed so far, measured as stop would measure it.
     */
    public synchronized long getAccumulatedMicros() {
        if (this.durationMicros != null) {
            return this.durationMicros.longValue();
        } else if (this.begin == 0L) {
            return 0L;
        } else {
            return this.startNanos != null ? Math.max(1L, (this.nanoTime() - this.startNanos) / 1000L) : (System.currentTimeMillis() - this.begin) * 1000L;
        }
    }

    long nanoTime() {
        return System.nanoTime();
    }

    public synchronized boolean isRunning() {
        return this.begin != 0L && this.durationMicros == null;
    }

    /**
     * Null values are skipped because the concurrent map rejects them; a null key still throws.
     */
    public void tag(String key, String value) {
        if (null != value) {
            this.tags.put(key, value);
        }

    }

    public void logEvent(String event) {
        this.logEvent(System.currentTimeMillis(), event);
    }

    public void logEvent(long timestampMilliseconds, String event) {
        this.logs.add(new Log(timestampMilliseconds, event));
    }

    /**
     * Read-only snapshot; tags added later do not show in it.
     */
    public Map<String, String> tags() {
        return Collections.unmodifiableMap(new LinkedHashMap(this.tags));
    }

    /**
     * Read-only snapshot of the logs in insertion order.
     */
    public List<Log> logs() {
        return Collections.unmodifiableList(new ArrayList(this.logs));
    }

    public InnerSpan setBaggageItem(String key, String value) {
        this.baggage.put(key, value);
        return this;
    }

    public String getBaggageItem(String key) {
        return this.baggage.get(key);
    }

    /**
     * The live entry set of the baggage map, not a copy.
     */
    public final Iterable<Map.Entry<String, String>> baggageItems() {
        return this.baggage.entrySet();
    }

    /**
     * Read-only view that still reflects later setBaggageItem calls.
     */
    public final Map<String, String> getBaggage() {
        return Collections.unmodifiableMap(this.baggage);
    }

    public InnerSpan getSavedSpan() {
        return this.savedSpan;
    }

    public boolean hasSavedSpan() {
        return this.savedSpan != null;
    }

    public String getName() {
        return this.name;
    }

    public long getSpanId() {
        return this.spanId;
    }

    /**
     * Always zero; ids here are single 64-bit values.
     */
    public long getTraceIdHigh() {
        return 0L;
    }

    public long getTraceId() {
        return this.traceId;
    }

    public String getProcessId() {
        return this.processId;
    }

    public List<Long> getParents() {
        return this.parents;
    }

    public boolean isRemote() {
        return this.remote;
    }

    public long getBegin() {
        return this.begin;
    }

    public long getEnd() {
        return this.end;
    }

    /**
     * Milliseconds as int: end minus begin once an end exists, else the time elapsed since begin.
     */
    public int getCost() {
        if (this.end > 0L) {
            return (int)(this.end - this.begin);
        } else {
            return (int)(System.currentTimeMillis() - this.begin);
        }
    }

    public boolean isExportable() {
        return this.exportable;
    }

    public String traceIdString() {
        return idToHex(this.traceId);
    }

    public static String idToHex(long id) {
        return TraceIdUtil.idToHex(id);
    }

    public static long hexToId(String hexString) {
        return TraceIdUtil.hexToId(hexString);
    }

    public static long hexToId(String lowerHex, int index) {
        return TraceIdUtil.hexToId(lowerHex, index);
    }

    /**
     * Trace and span ids print as raw longs, while the parent goes through idToHex.
     */
    public String toString() {
        return "[Trace: " + this.traceId + ", Span: " + this.spanId + ", Parent: " + this.getParentIdIfPresent() + ", exportable:" + this.exportable + "]";
    }

    /**
     * Only the first parent is shown, or the text null when there is none.
     */
    private String getParentIdIfPresent() {
        return this.getParents().isEmpty() ? "null" : idToHex(this.getParents().get(0));
    }

    /**
     * Hashes only the trace id, which stays consistent with equals since equal spans share it, but
     * every span of one trace lands in one bucket.
     */
    public int hashCode() {
        return Long.hashCode(this.traceId);
    }

    /**
     * Equal when trace and span ids match, ignoring timing, tags and saved span, so a continued
     * copy equals the span it wraps; DefaultTracer uses this to recognise the current span.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof InnerSpan) {
            InnerSpan that = (InnerSpan)o;
            return this.traceId == that.traceId && this.spanId == that.spanId;
        } else {
            return false;
        }
    }

    static {
        SPAN_HEADERS = new HashSet(Arrays.asList("X-B3-Sampled", "X-Process-Id", "X-B3-ParentSpanId", "X-B3-TraceId", "X-B3-SpanId", "X-Span-Name", "X-Span-Export"));
    }

    /**
     * Mutable collector of span values; parents, logs, tags and baggage accumulate across calls
     * rather than being replaced. begin and end default to zero, so a built span starts its clock
     * at build time and has no end.
     */
    public static class SpanBuilder {
        private long begin;
        private long end;
        private String name;
        private long traceId;
        private long spanId;
        private ArrayList<Long> parents = new ArrayList();
        private boolean remote;
        /**
         * Spans are exportable unless the builder is told otherwise.
         */
        private boolean exportable = true;
        private String processId;
        private InnerSpan savedSpan;
        private List<Log> logs;
        private Map<String, String> tags;
        private Map<String, String> baggage;

        SpanBuilder() {
            this.logs = new ArrayList();
            this.tags = new LinkedHashMap();
            this.baggage = new LinkedHashMap();
        }

        public SpanBuilder begin(long begin) {
            this.begin = begin;
            return this;
        }

        public SpanBuilder end(long end) {
            this.end = end;
            return this;
        }

        public SpanBuilder name(String name) {
            this.name = name;
            return this;
        }

        public SpanBuilder traceId(long traceId) {
            this.traceId = traceId;
            return this;
        }

        /**
         * Appends, so repeated calls give several parents.
         */
        public SpanBuilder parent(long parent) {
            this.parents.add(parent);
            return this;
        }

        public SpanBuilder parents(Collection<Long> parents) {
            this.parents.addAll(parents);
            return this;
        }

        public SpanBuilder log(Log log) {
            this.logs.add(log);
            return this;
        }

        public SpanBuilder logs(Collection<Log> logs) {
            this.logs.addAll(logs);
            return this;
        }

        public SpanBuilder tag(String tagKey, String tagValue) {
            this.tags.put(tagKey, tagValue);
            return this;
        }

        public SpanBuilder tags(Map<String, String> tags) {
            this.tags.putAll(tags);
            return this;
        }

        public SpanBuilder baggage(String baggageKey, String baggageValue) {
            this.baggage.put(baggageKey, baggageValue);
            return this;
        }

        public SpanBuilder baggage(Map<String, String> baggage) {
            this.baggage.putAll(baggage);
            return this;
        }

        public SpanBuilder spanId(long spanId) {
            this.spanId = spanId;
            return this;
        }

        public SpanBuilder remote(boolean remote) {
            this.remote = remote;
            return this;
        }

        public SpanBuilder exportable(boolean exportable) {
            this.exportable = exportable;
            return this;
        }

        public SpanBuilder processId(String processId) {
            this.processId = processId;
            return this;
        }

        public SpanBuilder savedSpan(InnerSpan savedSpan) {
            this.savedSpan = savedSpan;
            return this;
        }

        public InnerSpan build() {
            return new InnerSpan(this);
        }

        /**
         * Builds a throwaway span just to format it, which reads the clock when no begin is set.
         */
        public String toString() {
            return (new InnerSpan(this)).toString();
        }
    }
}
