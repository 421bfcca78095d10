/*
 * Lazily created singleton that wires the alarm service together, holding a ZKMetaStore, a
 * MemMetricDataStore, the action factory and an AlarmMonitor that is handed the server itself.
 * start and stop only drive the monitor; the stores are created along with the instance and have
 * no lifecycle calls here.
 */
package kd.bos.ha.watch.server;

import kd.bos.ha.watch.action.ActionSpiFactory;
import kd.bos.ha.watch.data.MemMetricDataStore;
import kd.bos.ha.watch.data.MetaStore;
import kd.bos.ha.watch.data.MetricDataStore;
import kd.bos.ha.watch.data.ZKMetaStore;
import kd.bos.ha.watch.server.monitor.AlarmMonitor;

/**
 * 报警监视服务：报警配置(ZKMetaStore)、内存中的监控数据(MemMetricDataStore)、动作spi及检查报警的AlarmMonitor线程
 */
public class WatchServer {
    /**
     * Declared volatile so that the double-checked lock in getInstance never hands another thread
     * a reference to a half-built server.
     */
    private static volatile WatchServer instance = null;

    private final MetaStore metaStore;
    private final MetricDataStore metricDataStore;
    private final ActionSpiFactory actionSpiFactory;
    private final AlarmMonitor actionMonitor;

    /**
     * The alarm monitor reads the alarm list while it is built, so the meta store comes first.
     */
    private WatchServer() {
        metaStore = new ZKMetaStore();
        metricDataStore = new MemMetricDataStore();
        actionSpiFactory = new ActionSpiFactory();
        actionMonitor = new AlarmMonitor(this);
    }

    public static WatchServer getInstance() {
        if (instance == null) {
            synchronized (WatchServer.class) {
                if (instance == null) {
                    instance = new WatchServer();
                }
            }
        }
        return instance;
    }

    public void start() {
        actionMonitor.start();
    }

    public void stop() {
        actionMonitor.stop();
    }

    /**
     * Exposed only as Monitor<?>, so callers can start, stop and query it but cannot reach
     * AlarmMonitor's own methods.
     */
    public Monitor<?> getActionMonitor() {
        return actionMonitor;
    }

    public MetricDataStore getMetricDataStore() {
        return metricDataStore;
    }

    public MetaStore getMetaStore() {
        return metaStore;
    }

    public ActionSpiFactory getActionSpiFactory() {
        return actionSpiFactory;
    }
}
