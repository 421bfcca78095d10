/*
 * Keeps a registry of debug managers keyed by debugId in an expiring Guava cache, and a separate
 * per-debugId DebugCache map that holds shared helpers: the main thread, the command thread and
 * the step-back result queue. A manager's constructor attaches a DIM to the global context
 * factory, then registers itself, which wakes threads blocked in waitForDebugManager. bootDebug
 * may run once per instance; it starts a KDebugExecutor that feeds the step-back queue.
 * takeDebugResult reads that queue until terminal() marks the run ended. Breakpoints go to
 * KBreakPoints, and watches are stored per script name but only forwarded to the executor for the
 * script being debugged. Removing a manager from the registry closes and drops the debugId's
 * DebugCache and calls ScriptExecutorFactory.removeScriptExecutorByDebug.
 */
package kd.bos.script.jsengine.debug;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.ScriptInfo;
import kd.bos.script.debug.CallableWithInfo;
import kd.bos.script.debug.DebugCache;
import kd.bos.script.debug.DebugConfig;
import kd.bos.script.debug.DebugExecutor;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugParameter;
import kd.bos.script.debug.DebugPropertyNames;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.debug.DebugStepBack;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.KContextFactory;
import kd.bos.script.jsengine.KExecutor;
import kd.bos.script.jsengine.objects.KConsoleObject;
import kd.bos.script.jsengine.objects.LogMessage;
import kd.bos.script.util.ScriptLookup;

import org.mozilla.javascript.Scriptable;

/**
 * 脚本调试管理器
 */
public class KDebugManager implements DebugManager {

    private static final Object dmPutLock = new byte[0]; // 保证连续使用时，线程写容器后，线程读能得到这个动作。
    private static final Map<String, DebugCache> cacheMap = new ConcurrentHashMap<>();

    /**
     * Blocks until some other thread's constructor registers a manager for debugId. The loop
     * rechecks after every wake, because notifyAll is also sent for puts of other ids. A
     * RuntimeException is thrown once a check after a wake still finds nothing and 600000 ms (10
     * minutes) have passed since entry.
     */
    public static DebugManager waitForDebugManager(String debugId) throws InterruptedException {
        DebugConfig.checkDebugEnabled();

        DebugManager dm = null;
        long ts = System.currentTimeMillis();
        while (dm == null) {
            synchronized (dmPutLock) {
                dm = getDebugManager(debugId);
                if (dm == null) {
                    // The check and the wait happen under the same lock that setDebugManager
                    // takes, so a put landing between them cannot be missed; wait releases the
                    // lock so the put can proceed.
                    dmPutLock.wait(600000L);
                }
            }
            if (dm == null) {
                dm = getDebugManager(debugId);
                if (dm == null && System.currentTimeMillis() - ts >= 600000L) {
                    throw new RuntimeException("cmd调试线程等待main请求线程超时。(debugId=" + debugId + ")");
                }
            }
        }
        return dm;
    }

    /**
     * Reads through asMap, so a missing or expired id yields null rather than invoking the
     * CacheLoader.
     */
    public static DebugManager getDebugManager(String debugId) {
        return debuggerHolder.asMap().get(debugId);
    }

    private static void setDebugManager(String debugId, DebugManager dm) {
        synchronized (dmPutLock) {
            debuggerHolder.asMap().put(debugId, dm);
            // notifyAll rather than notify, since waiters for every debugId share this one lock.
            dmPutLock.notifyAll();
        }
        KDebugLog.info("[DebugManager] put debugId=" + debugId);
    }

    /**
     * Explicit removal fires the removal listener with a non-REPLACED cause, so clearDebugResource
     * runs for the removed manager.
     */
    public static void removeDebugManager(String debugId) {
        debuggerHolder.asMap().remove(debugId);
        KDebugLog.info("[DebugManager] remove debugId=" + debugId);
    }

    /**
     * Entries expire 1200 s (20 minutes) after last access, and at most 100 managers are held.
     * Removal, expiry and size eviction run clearDebugResource. A replacement by a later put under
     * the same debugId clears only the old manager's debugger, because the new manager shares the
     * debugId's cache and executors.
     */
    private static final LoadingCache<String, DebugManager> debuggerHolder = CacheBuilder.newBuilder()
            .concurrencyLevel(8).expireAfterAccess(1200L, TimeUnit.SECONDS)
            .initialCapacity(10).maximumSize(100).recordStats().removalListener(new RemovalListener<String, DebugManager>() {
                @Override
                public void onRemoval(RemovalNotification<String, DebugManager> notification) {
                    KDebugManager dm = (KDebugManager) notification.getValue();
                    if (notification.getCause() != RemovalCause.REPLACED) {
                        clearDebugResource(dm);
                    } else if (dm != null && dm.debugCommander != null) {
                        dm.debugCommander.clearDebug();
                    }
                    KDebugLog.info("[DebugManager] " + notification.getKey() + " was removed, cause is " + notification.getCause() + ".");
                }
            }).build(new CacheLoader<String, DebugManager>() {
                @Override
                public DebugManager load(String key) throws Exception {
                    // Every access in this class goes through asMap, so this loader is never
                    // called.
                    return null;
                }
            });

    /**
     * Lazily creates one DebugMainThread per debugId, stored in that id's DebugCache using
     * double-checked locking on the cache object. It then submits the callable and blocks on get
     * until it has run there; exceptions from get propagate to the caller.
     */
    public static <T> T runAtDebugMainThread(String debugId, CallableWithInfo<T> callable, boolean inspect) throws Exception {
        DebugCache cache = getDebugCache(debugId);
        String key = DebugPropertyNames.instance.debug_main_thread;
        DebugMainThread dt = (DebugMainThread) cache.get(key);
        if (dt == null) {
            synchronized (cache) {
                dt = (DebugMainThread) cache.get(key);
                if (dt == null) {
                    dt = new DebugMainThread(debugId);
                    cache.set(key, dt);
                }
            }
        }
        return dt.submit(callable, inspect).get();
    }

    /**
     * Same pattern as runAtDebugMainThread but for the command thread, and inspect is always
     * passed as false.
     */
    public static <T> T runAtDebugCmdThread(String debugId, CallableWithInfo<T> callable) throws Exception {
        DebugCache cache = getDebugCache(debugId);
        String key = DebugPropertyNames.instance.debug_cmd_thread;
        DebugCmdThread dt = (DebugCmdThread) cache.get(key);
        if (dt == null) {
            synchronized (cache) {
                dt = (DebugCmdThread) cache.get(key);
                if (dt == null) {
                    dt = new DebugCmdThread(debugId);
                    cache.set(key, dt);
                }
            }
        }
        return dt.submit(callable, false).get();
    }

    /**
     * Returns null until runAtDebugMainThread has created the thread for this id; it still creates
     * an empty DebugCache as a side effect.
     */
    public static DebugMainThread getDebugMainThread(String debugId) {
        DebugCache debugCache = getDebugCache(debugId);
        return (DebugMainThread) debugCache.get(DebugPropertyNames.instance.debug_main_thread);
    }

    /**
     * The lock-free read handles the common case, and the synchronized recheck makes two threads
     * racing on a new id share one KDebugCache. The entry outlives any single manager and is
     * removed only by clearDebugResource.
     */
    public static DebugCache getDebugCache(String debugId) {
        DebugCache dc = cacheMap.get(debugId);
        if (dc == null) {
            synchronized (cacheMap) {
                dc = cacheMap.get(debugId);
                if (dc == null) {
                    dc = new KDebugCache();
                    cacheMap.put(debugId, dc);
                }
            }
        }
        return dc;
    }

    /**
     * Because the queue lives in the per-id cache, a new manager built with the same debugId
     * reuses the previous manager's queue, including any results still waiting in it.
     */
    private static DebugStepBack getOrCreateDebugStepBack(String debugId) {
        DebugCache cache = getDebugCache(debugId);
        String key = DebugPropertyNames.instance.debug_step_back;
        DebugStepBack ret = (DebugStepBack) cache.get(key);
        if (ret == null) {
            synchronized (cache) {
                ret = (DebugStepBack) cache.get(key);
                if (ret == null) {
                    ret = new QueueDebugCallBack();
                    cache.set(key, ret);
                }
            }
        }
        return ret;
    }

    /**
     * Runs in this order: remove and close the id's cache, clear the debugger, remove the id's
     * script executors. If close throws, it is rethrown wrapped in a RuntimeException and the
     * later two steps do not run.
     */
    private static void clearDebugResource(KDebugManager dm) {
        if (dm != null) {
            // Removing before closing means a later getDebugCache for this id builds a new
            // KDebugCache instead of returning the closed one.
            DebugCache dc = cacheMap.remove(dm.debugId);
            if (dc != null) {
                try {
                    dc.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            if (dm.debugCommander != null) {
                dm.debugCommander.clearDebug();
            }

            ScriptExecutorFactory.removeScriptExecutorByDebug(dm.debugId);
        }
    }

    /**
     * Written only inside synchronized bootDebug; volatile so isDebugBooted sees it without taking
     * the lock.
     */
    private volatile boolean debugBooted = false;
    private String debugId;
    private KExecutor executor;
    private KDebugExecutor de;
    private DebugStepBack dcb;
    private DIM dim;

    private String curScriptName;   // 当前调试的脚本
    private KBreakPoints breakPoints = new KBreakPoints();
    /**
     * Watches are kept per script even before boot, so bootDebug can hand the current script's set
     * to the executor.
     */
    private Map<String, Set<String>> watchMap = new ConcurrentHashMap<>();

    private boolean ignoreSystemScripts = false;

    private KDebugger debugCommander;

    /**
     * Counted down by stopped() and awaited by waitForStop; resetForNextExecute swaps in a fresh
     * latch for the next run.
     */
    private CountDownLatch cdCompleted = new CountDownLatch(1);
    private volatile boolean terminaled = false;
    /**
     * Set to true by start and startup; no method here sets it back to false.
     */
    private AtomicBoolean startup = new AtomicBoolean(false);
    /**
     * The same AtomicBoolean instance is handed to DIM in the constructor, so setting it here
     * changes DIM's behaviour directly.
     */
    private AtomicBoolean skipAllBreakpoints = new AtomicBoolean(false);


    /**
     * A null or empty debugId becomes a random UUID. Registering under an id that already has a
     * manager replaces it, and the removal listener then clears only the old manager's debugger.
     */
    public KDebugManager(String debugId, KExecutor executor) {
        if (debugId == null || debugId.length() == 0)
            debugId = UUID.randomUUID().toString();

        this.debugId = debugId;
        this.executor = executor;
        this.dcb = getOrCreateDebugStepBack(debugId);

        KDebugLog.info("attach debug");
        this.dim = new DIM(skipAllBreakpoints);
        this.dim.attachTo(KContextFactory.getGlobal());
        this.dim.setScopeProvider(new KScopeProvider() {
            @Override
            public Scriptable getScope() {
                // The scope is looked up from the executor's context on every call, not captured
                // once here.
                return ((KContext) executor.getContext()).getScope();
            }
        });

        // Registration comes last, so a thread woken in waitForDebugManager gets a manager whose
        // fields are already set.
        setDebugManager(debugId, this);
    }

    /**
     * A second call on the same instance throws IllegalStateException. The current script's
     * watches are copied into an array at start, and later watch changes reach the executor
     * through de.addWatch/removeWatch. terminal() is passed as the executor's end callback.
     */
    public synchronized void bootDebug(ScriptInfo scriptInfo, ScriptLookup scriptLookup) {
        if (debugBooted) {
            throw new IllegalStateException("已启动调试模式，不可重复启动。");
        }
        this.debugBooted = true;

        // debug executor
        this.de = new KDebugExecutor(debugId, scriptLookup, dcb);
        this.curScriptName = scriptInfo.getName();
        DebugParameter debugParam = new DebugParameter();
        // putIfAbsent guarantees a set exists, so with no watches the executor receives an empty
        // array.
        watchMap.putIfAbsent(scriptInfo.getName(), new HashSet<>());
        Set<String> watches = watchMap.get(scriptInfo.getName());
        de.start(this, null, scriptInfo, debugParam, watches.toArray(new String[watches.size()]),
                ignoreSystemScripts, executor, () -> terminal());

        if (!ignoreSystemScripts)
            ignoreSystemScripts = true;
    }

    /**
     * Clears the end flag and installs a new latch, so takeDebugResult and waitForStop do not see
     * the previous run as already finished.
     */
    public void resetForNextExecute() {
        this.terminaled = false;
        this.cdCompleted = new CountDownLatch(1);
    }

    @Override
    public DebugExecutor getDebugExecutor() {
        return de;
    }

    // 取下一个调试结果；非运行状态的结果会被后续的运行状态结果替换
    DebugResult takeDebugResult(boolean waitFor) {
        // With waitFor false and an empty queue this returns null at once. Otherwise it polls in
        // 50 ms steps; once terminated it returns whatever poll gave, possibly null, and skips the
        // rest.
        DebugResult ret = dcb.peek();
        boolean peeked = ret != null;
        if (ret == null && !waitFor) {
            return null;
        }

        while (ret == null) {
            try {
                ret = dcb.poll(50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
            }
            if (terminaled) {
                return ret;
            }
        }

        // A peeked result is still in the queue and must be taken; one obtained by poll was
        // already removed.
        if (peeked && ret.isRunning()) {
            dcb.take();
        }
        // A non-running result is replaced by the next running one, discarding non-running ones in
        // between. For example, queue [A stopped, B stopped, C running] with A peeked gives: take
        // A, take B, take C and return C. If the queue empties first, it sleeps 100 ms per round
        // until a result arrives or terminal() is called.
        if (!ret.isRunning()) {
            DebugResult next = null;
            while (true) {
                next = dcb.peek();
                if (next != null) {
                    dcb.take();
                    if (next.isRunning()) {
                        ret = next;
                        break;
                    }
                } else {
                    if (terminaled) {
                        break;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            }
        }

        return ret;
    }

    public DIM getDIM() {
        return dim;
    }

    @Override
    public void addBreakPoint(String scriptName, int... breakPointLines) {
        breakPoints.addBreakPoint(scriptName, breakPointLines);
    }

    @Override
    public void removeBreakPoint(String scriptName, int... breakPointLines) {
        breakPoints.removeBreakPoint(scriptName, breakPointLines);
    }

    @Override
    public void setBreakPoint(String scriptName, int... breakPointLines) {
        breakPoints.setBreakPoint(scriptName, breakPointLines);
    }

    @Override
    public void clearBreakPoints(String scriptName) {
        breakPoints.clearBreakPoints(scriptName);
    }

    @Override
    public void clearAllBreakPoints() {
        breakPoints.clearAllBreakPoints();
    }

    /**
     * Same effect as skipAllBreakpoints; both set the flag shared with DIM.
     */
    public void setSkipAllBreakpoints(boolean skip) {
        skipAllBreakpoints.set(skip);
    }

    @Override
    public void skipAllBreakpoints(boolean skip) {
        skipAllBreakpoints.set(skip);
    }

    /**
     * A duplicate expression leaves the set unchanged, but it is still forwarded to the executor.
     * Forwarding happens only after boot and only for curScriptName; other scripts' watches stay
     * in the map.
     */
    @Override
    public void addWatch(String scriptName, String expression) {
        watchMap.putIfAbsent(scriptName, new HashSet<>());
        watchMap.get(scriptName).add(expression);
        if (de != null && scriptName.equals(curScriptName))
            de.addWatch(expression);
    }

    /**
     * An unknown script name leaves the map untouched.
     */
    @Override
    public void removeWatch(String scriptName, String expression) {
        if (watchMap.containsKey(scriptName))
            watchMap.get(scriptName).remove(expression);
        if (de != null && scriptName.equals(curScriptName))
            de.removeWatch(expression);
    }

    @Override
    public void clearWatches(String scriptName) {
        watchMap.remove(scriptName);
        if (de != null && scriptName.equals(curScriptName))
            de.clearWatches();
    }

    /**
     * Clears the executor's watches whatever script it is debugging.
     */
    @Override
    public void clearAllWatches() {
        watchMap.clear();
        if (de != null)
            de.clearWatches();
    }

    public void setDebugCommander(KDebugger debugger) {
        this.debugCommander = debugger;
    }

    @Override
    public ScriptExecutor getScriptExecutor() {
        return executor;
    }

    public boolean isDebugBooted() {
        return debugBooted;
    }

    /**
     * start and startup differ only in the flag passed to executor.debugStepStart: false here,
     * true in startup.
     */
    @Override
    public void start() {
        startup.set(true);
        executor.debugStepStart(false);
    }

    @Override
    public void startup() {
        startup.set(true);
        executor.debugStepStart(true);
    }

    /**
     * Before bootDebug there is no executor, so an empty result carrying only the debugId is
     * returned.
     */
    @Override
    public DebugResult startupThenGet() {
        startup();
        if (de == null) {
            DebugResult result = new DebugResult();
            result.setDebugId(debugId);
            return result;
        }
        return de.getAtBreakPoint(true);
    }

    public void stopped() {
        cdCompleted.countDown();
    }

    /**
     * Waits at most 3600000 ms (one hour); a timeout or an interrupt returns silently, the same as
     * a normal stop.
     */
    public void waitForStop() {
        try{
            cdCompleted.await(3600000L, TimeUnit.MILLISECONDS);
        }
        catch(InterruptedException e){}
    }

    @Override
    public boolean isTerminaled() {
        return terminaled;
    }

    /**
     * Also invoked by the executor through the callback given in bootDebug; it ends the waiting
     * loops in takeDebugResult.
     */
    public void terminal() {
        terminaled = true;
    }

    @Override
    public boolean isStarted() {
        return startup.get();
    }

    public DIM.SourceInfo getCurrentSourceInfo() {
        // Null until setDebugCommander has been called.
        return debugCommander == null ? null : debugCommander.getCurrentSourceInfo();
    }

    public KBreakPoints getBreakPoints() {
        return breakPoints;
    }

    // 获取调试过程中控制台日志
    @Override
    public List<LogMessage> getLogMessages() {
        // Messages come from the console object in the executor's current context.
        KConsoleObject console = (KConsoleObject) executor.getContext().get("console");
        return console.getLogMessages();
    }

}
