/*
 * Collects per-request cost items and turns threshold breaches into warnings, messages or
 * exceptions. Each thread's Audit is resolved by reflection from the request context and cached in
 * a thread local. Its cost items are copies of templates parsed from a bundled resource or from
 * the audit.items property. audit and auditDirect feed costs into named items, then getShowMessage
 * or finallyAudit gathers the warnings, logs and traces them, and finallyAudit clears the thread's
 * cached Audit. The cost-recording and warning entry points do nothing while auditing is disabled
 * or still inside the startup delay, and every switch is re-read when configuration changes.
 */
package kd.bos.audit;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.EnableConfig;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;

public class Audit
        implements Serializable {
    private static final long serialVersionUID = -7112179670990094702L;
    private static final String inner_config_file = "/kd/bos/audit/audit.items";
    static final String audit_log_key = "性能审计";
    public static final String tracer_name = "audit";
    public static final String tracer_summary_name = "summary";
    public static final String tracer_detail_name = "detail";
    public static final String profile_audit_config_items_key = "audit.items";
    public static final String profile_audit_config_enable_key = "audit.enable";
    public static final String profile_audit_config_detail_key = "audit.detail";
    public static final String profile_audit_use_inner_config_key = "audit.use_inner_config";
    public static final String profile_audit_config_logcost_key = "audit.logCost";
    public static final String profile_audit_config_logmaxsize_key = "audit.logMaxSize";
    public static final String profile_audit_config_startup_delay_key = "audit.startup.delay";
    public static final String profile_audit_config_showmessage_instead_exception_key = "audit.showmessage_instead_exception";
    /**
     * Caches the comma-split form of each distinct names string, so repeated calls with the same
     * text skip splitting; it keeps one entry per distinct string.
     */
    private static Map<String, String[]> namesMap = new ConcurrentHashMap();

    /**
     * Templates shared by all new Audit instances; a reload replaces the whole list rather than
     * editing it, so a constructor iterating the old list is not disturbed.
     */
    private static List<CostItem> ciTemplates = new ArrayList(0);

    private static boolean enable;

    private static boolean logDetail;

    private static boolean useInnerConfig;

    private static boolean logCost;

    private static boolean showMessageInsteadException;

    /**
     * Maximum characters of a logged warning text before it is cut and suffixed with "...".
     */
    static int logMaxSize;

    static int maxParamsDataSize = 5242880;

    /**
     * Latches true once the startup delay has passed, so isEnable stops reading the clock.
     */
    private static boolean overDelayed = false;
    private static long delayTS;
    private static long startupTS;
    private static Method getRequestContext;
    private static Method getAudit;
    /**
     * Resolves the Audit held by the current request context through the reflected methods; with
     * no request context the thread's value is null.
     */
    private static ThreadLocal<Audit> currentAudit = ThreadLocals.create(() -> {
        try {
            Object rc = getRequestContext.invoke(null, new Object[0]);
            return rc == null ? null : (Audit) getAudit.invoke(rc, new Object[0]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    });

    private static final Auditable empty = () -> {
    };
    private String traceId;
    private String serviceName;

    /**
     * Reads item definitions from the bundled resource when the flag is set, else from the
     * audit.items system property; definitions are split on newline, carriage return or ';' and
     * each is parsed by CostItem.of. A definition that fails to parse is logged and skipped, so
     * the rest still load. If the text is null, as when the property is unset or the resource read
     * failed, the current templates are kept.
     */
    private static void loadTemplateFromConfig(boolean fireByUseInnerConfig) {
        String lines = null;
        if (fireByUseInnerConfig) {
            InputStream in = null;
            try {
                in = EnableConfig.class.getResourceAsStream("/kd/bos/audit/audit.items");
                InputStreamReader ir = new InputStreamReader(in);
                char[] buf = new char[1024];
                StringBuilder sb = new StringBuilder();
                int size;
                while ((size = ir.read(buf)) != -1) {
                    sb.append(buf, 0, size);
                }
                lines = sb.toString();
                ir.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            lines = System.getProperty("audit.items");
        }
        if (lines != null) {
            List<CostItem> buf = new ArrayList<>();
            for (String line : StringUtils.split(lines, true, new char[]{'\n', '\r', ';'})) {
                line = line.trim();
                try {
                    CostItem item = CostItem.of(line);
                    buf.add(item);
                } catch (Exception e) {
                    AuditLogger.log(e.getMessage());
                }
            }
            ciTemplates = buf;
        }
    }


    /**
     * A null cached while no request context existed would hide a context set later, so when the
     * value is null but a context now exists the entry is removed and resolved again. Reflection
     * failures are swallowed and the cached value is returned.
     */
    static Audit get() {
        Audit audit = currentAudit.get();
        try {
            if ((audit == null) && (getRequestContext.invoke(null, new Object[0]) != null)) {
                currentAudit.remove();
                audit = currentAudit.get();
            }
        } catch (Exception e) {
        }
        return audit;
    }

    static CostItem getCostItem(String name) {
        Audit audit = get();
        return audit == null ? null : audit.get(name);
    }

    /**
     * Opens a cost on each named item the current Audit defines and returns a handle whose close
     * ends them; unknown names are skipped. When disabled or when no name matches, the shared
     * no-op handle is returned, so callers can always close the result. With "db_cost,redis" and
     * both configured, closing the handle closes db_cost first, then redis.
     */
    public static Auditable audit(String names, Object... params) {
        if (!isEnable()) {
            return empty;
        }
        String[] segs = namesMap.computeIfAbsent(names, s -> StringUtils.split(s, true, new char[]{','}));
        // A single name avoids building a list and a wrapper handle.
        if (segs.length == 1) {
            CostItem ci = getCostItem(segs[0]);
            if (ci == null) {
                return empty;
            }
            return ci.cost(params);
        }
        List<Auditable> ads = new ArrayList<>(segs.length);
        for (String seg : segs) {
            CostItem ci = getCostItem(seg);
            if (ci != null) {
                ads.add(ci.cost(params));
            }
        }
        if (ads.isEmpty()) {
            return empty;
        }
        return () -> {
            for (Auditable ad : ads) {
                ad.close();
            }
        };
    }

    /**
     * Records already measured counts and costs on each named item instead of opening a cost,
     * returning true only if at least one name matched an item of the current Audit.
     */
    public static boolean auditDirect(String names, int times, long costs, long maxCost, Object... params) {
        if (isEnable()) {
            String[] segs = namesMap.computeIfAbsent(names, s -> StringUtils.split(s, true, new char[]{','}));
            if (segs.length != 1) {
                boolean audited = false;
                for (String seg : segs) {
                    CostItem ci = getCostItem(seg);
                    if (ci != null) {
                        // The cost log is written before costDirect, so it shows the item as it
                        // stood before this call's figures.
                        if (isLogCost()) {
                            logCost(ci);
                        }
                        ci.costDirect(times, costs, maxCost, params);
                        if (!audited) {
                            audited = true;
                        }
                    }
                }
                return audited;
            }
            CostItem ci = getCostItem(segs[0]);
            if (ci != null) {
                if (isLogCost()) {
                    logCost(ci);
                }
                ci.costDirect(times, costs, maxCost, params);
                return true;
            }
        }
        return false;
    }

    /**
     * Only in message mode: returns the combined warning text when some breached item asks for an
     * exception, else null; it does not clear the thread's Audit.
     */
    public static String getShowMessage() {
        if ((isEnable()) && (isShowMessageInsteadException())) {
            return warnningMessage("getShowMessage");
        }
        return null;
    }

    /**
     * In exception mode throws OverCostException with the warning text when a breached item asks
     * for it; in message mode it only clears state. The finally clears the thread's cached Audit
     * in both modes, even when throwing, so the next request on this thread resolves a fresh one.
     */
    public static void finallyAudit() {
        if (isEnable()) {
            try {
                if (!isShowMessageInsteadException()) {
                    String msg = warnningMessage("finallyAudit");
                    if (msg != null) {
                        throw new OverCostException(msg);
                    }
                }
            } finally {
                reset();
            }
        }
    }

    /**
     * Walks the current Audit's items in sorted lower-case name order, reports each warning and
     * joins them into one numbered text: optional service name, the header with the count, then
     * "\n1.first\n2.second". The text is logged and traced whenever there is a warning, but it is
     * returned, prefixed with the trace id, only if at least one breached item's threshold asks
     * for an exception; otherwise the result is null.
     */
    private static String warnningMessage(String tracerName) {
        Audit pa = get();
        if ((pa != null) && (!pa.costItemMap.isEmpty())) {
            List<String> msgs = new ArrayList(pa.costItemMap.size());
            List<CostItem> cis = new ArrayList(msgs.size());
            AtomicBoolean throwException = new AtomicBoolean(false);
            for (String key : pa.costItemMap.keySet()) {
                CostItem ci = pa.costItemMap.get(key);
                if (isLogCost()) {
                    logCost(ci);
                }
                // In exception mode items that warn immediately are skipped here; in message mode
                // every item's warning is collected.
                if ((!ci.getCostThreshold().isWarnningImmediately()) || (isShowMessageInsteadException())) {
                    ci.getWarnning().ifPresent(msg -> {
                        msgs.add(msg);
                        cis.add(ci);
                        AuditLogger.report(ci, msg);
                        if ((!throwException.get()) && (ci.getCostThreshold().isThrowException())) {
                            throwException.set(true);
                        }
                    });
                }
            }
            if (!msgs.isEmpty()) {
                StringBuilder sb = new StringBuilder(1024);
                if (pa.serviceName != null) {
                    sb.append(pa.serviceName);
                }
                sb.append("性能审计" + msgs.size() + "项不达标:");
                int n = msgs.size();
                for (int i = 0; i < n; i++) {
                    sb.append("\n" + (i + 1)).append('.').append(msgs.get(i));
                }
                TraceSpan ts = Tracer.create("audit", tracerName);
                Throwable e = null;
                try {
                    if ((Tracer.isTracing()) && (TraceConfig.isTypeEnable("audit"))) {
                        // Either enabled tag causes both tags to be written; the detail tag gets
                        // the full text because truncation happens afterwards.
                        if ((TraceConfig.isTagEnable("audit", "summary")) || (TraceConfig.isTagEnable("audit", "detail"))) {
                            ts.addTag("summary", cis.toString());
                            ts.addTag("detail", sb.toString());
                        }
                    }
                    // With logMaxSize 10 and a 25-character text, the first 10 characters are kept
                    // and "..." appended; the returned string is this cut text too.
                    if (sb.length() > logMaxSize) {
                        sb.setLength(logMaxSize);
                        sb.append("...");
                    }
                    AuditLogger.log(sb.toString());
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (ts != null) {
                        if (e != null) {
                            try {
                                ts.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            ts.close();
                        }
                    }
                }
                if (throwException.get()) {
                    return "[traceId=" + pa.getTraceId() + "]" + sb.toString();
                }
            }
        }
        return null;
    }

    /**
     * Reports the item's short form only when it has recorded cost; null items are ignored.
     */
    static void logCost(CostItem ci) {
        if (ci != null) {
            if (ci.hasCost()) {
                String msg = ci.toSimpleString();
                AuditLogger.report(ci, msg);
            }
        }
    }

    /**
     * A positive startup delay is measured from class loading: with audit.startup.delay 60000,
     * calls in the first 60 seconds return false and the first call after that latches
     * overDelayed. Once latched it stays true even if the delay is later raised.
     */
    public static boolean isEnable() {
        if (enable) {
            if (delayTS > 0L) {
                if (overDelayed) {
                    return true;
                }
                return overDelayed = System.currentTimeMillis() - startupTS > delayTS;
            }
            return true;
        }
        return false;
    }

    /**
     * True only when the thread has an Audit and it defines at least one of the comma-separated
     * names.
     */
    public static boolean isEnable(String auditNames) {
        if (isEnable()) {
            Audit audit = get();
            if (audit == null) {
                return false;
            }
            String[] segs = namesMap.computeIfAbsent(auditNames, s -> StringUtils.split(s, true, new char[]{','}));
            for (String seg : segs) {
                if (audit.get(seg) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isShowMessageInsteadException() {
        return showMessageInsteadException;
    }

    static boolean isLogDetail() {
        return logDetail;
    }

    static boolean isLogCost() {
        return logCost;
    }

    /**
     * Drops the thread's cached Audit so the next get resolves it again from the request context.
     */
    static void reset() {
        currentAudit.remove();
    }

    static {
        startupTS = System.currentTimeMillis();

        // Each switch is read from system properties at class load and re-read from them on a
        // change notification; the listeners ignore newValue. Boolean.getBoolean treats an absent
        // property as false.
        enable = Boolean.getBoolean("audit.enable");
        ConfigurationUtil.observeChange("audit.enable", new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                Audit.enable = Boolean.getBoolean("audit.enable");
            }
        });
        logDetail = Boolean.getBoolean("audit.detail");
        ConfigurationUtil.observeChange("audit.detail", new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                Audit.logDetail = Boolean.getBoolean("audit.detail");
            }
        });
        useInnerConfig = Boolean.getBoolean("audit.use_inner_config");
        // Turning this switch on reloads the bundled items at once; turning it off keeps them
        // until audit.items changes.
        ConfigurationUtil.observeChange("audit.use_inner_config", new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                Audit.useInnerConfig = Boolean.getBoolean("audit.use_inner_config");
                if (Audit.useInnerConfig) {
                    Audit.loadTemplateFromConfig(true);
                }
            }
        });
        logCost = Boolean.getBoolean("audit.logCost");
        ConfigurationUtil.observeChange("audit.logCost", new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                Audit.logCost = Boolean.getBoolean("audit.logCost");
            }
        });
        // Unlike the other flags, message mode defaults to true when the property is absent.
        showMessageInsteadException = Boolean.valueOf(System.getProperty("audit.showmessage_instead_exception", "true")).booleanValue();
        ConfigurationUtil.observeChange("audit.showmessage_instead_exception", new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                Audit.showMessageInsteadException = Boolean.valueOf(System.getProperty("audit.showmessage_instead_exception", "true")).booleanValue();
            }
        });
        // A non-numeric value throws NumberFormatException, failing class loading here or the
        // change notification later.
        logMaxSize = Integer.parseInt(System.getProperty("audit.logMaxSize", "2097152"));
        ConfigurationUtil.observeChange("audit.logMaxSize", new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                Audit.logMaxSize = Integer.parseInt(System.getProperty("audit.logMaxSize", "2097152"));
            }
        });
        // 0, the default, or a negative value disables the startup delay.
        delayTS = Long.parseLong(System.getProperty("audit.startup.delay", "0"));
        ConfigurationUtil.observeChange("audit.startup.delay", new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                Audit.delayTS = Long.parseLong(System.getProperty("audit.startup.delay", "0"));
            }
        });

        // Property item changes are ignored while bundled items are in use.
        ConfigurationUtil.observeChange("audit.items", new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                if (!Audit.useInnerConfig) {
                    Audit.loadTemplateFromConfig(false);
                }
            }
        });

        // Runs after the flags are read so useInnerConfig picks the source.
        loadTemplateFromConfig(useInnerConfig);
        // The request-context methods are looked up by name; if the class or either method is
        // absent, class initialization fails.
        try {
            Class<?> cls = Class.forName("kd.bos.context.RequestContext");
            getRequestContext = cls.getMethod("get", new Class[0]);
            getAudit = cls.getMethod("getAudit", new Class[0]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each instance starts with every template's copy keyed by lower-case name; a later template
     * with the same name replaces an earlier one.
     */
    public Audit(String traceId) {
        this.traceId = traceId;
        addWithConfigured();
    }

    private void addWithConfigured() {
        if ((ciTemplates != null) && (!ciTemplates.isEmpty())) {
            for (CostItem ci : ciTemplates) {
                add(ci.getName(), ci.copy());
            }
        }
    }

    private void add(String name, CostItem ci) {
        costItemMap.put(name.toLowerCase(), ci);
    }

    /**
     * Lower-case keys make lookups case-insensitive, and the tree keeps keys sorted, which fixes
     * warning order. The field initializer runs before the constructor body, so the map is ready
     * for addWithConfigured despite being declared below it.
     */
    private Map<String, CostItem> costItemMap = new TreeMap();

    /**
     * A null name throws NullPointerException.
     */
    public CostItem get(String name) {
        return costItemMap.get(name.toLowerCase());
    }

    public Set<String> keys() {
        return costItemMap.keySet();
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getTraceId() {
        return traceId;
    }

    public String toString() {
        return (serviceName == null ? "" : serviceName) + costItemMap;
    }

    /**
     * Created lazily; being transient, it is null after deserialization and recreated on the next
     * call.
     */
    public AuditLogContext getAuditLogContext() {
        if (ctx == null) {
            ctx = new DefaultAuditLogContext();
        }
        return ctx;
    }

    private transient AuditLogContext ctx;
}
