/*
 * Starts the node's services in two phases and stops them in reverse. System services chosen by
 * node role start one by one on the calling thread. A daemon thread then starts the configured
 * root items, each on its own thread, and polls until they report started, launching each child
 * once all of its parents have started. startingList holds items launched but not yet seen as
 * started; startedList holds items in the order the monitor detected them, and stop() reads it.
 * stop() handles a null sysServices when start() never ran.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.WebPortUtil;

public class LifecycleManager
{
    private static final Log log = LogFactory.getLog(LifecycleManager.class);

    /**
     * Filled only by the monitor thread and copied by stop() on another thread, so both sides lock
     * on the list itself.
     */
    private static ArrayList<ServiceItem> startedList = new ArrayList();
    /**
     * Start threads remove failed items while the monitor works, so the list is synchronized and
     * the monitor iterates over an array copy.
     */
    private static List<ServiceItem> startingList = Collections.synchronizedList(new LinkedList());
    /**
     * Gives each start thread a distinct name suffix: -0, -1, -2 and so on.
     */
    private static AtomicInteger startThreadIndex = new AtomicInteger();
    
    /**
     * Set by start() and later read by the stop thread to stop system services in the same order
     * they were started.
     */
    private static Service[] sysServices;

    public static void start()
    {
    	// Single-process mode takes every system service; otherwise a web node takes the web list
    	// and any other node takes the microservice list.
    	sysServices = Instance.isWebMserviceInOne() ? SystemServiceConfig.getAllServices()
                : (WebPortUtil.isWebNode() ? SystemServiceConfig.getWebServices() : SystemServiceConfig.getMSServices());
        for (Service service : sysServices) {
			try {
				// A failing service is logged and the loop goes on, so one bad service does not
				// block the rest.
				service.start();
			} catch (Throwable t) {
				log.error("Service " + service.getName() + " start error.", t);
			}
        }
        // Taken before the background thread exists, so the logged cost covers all configured
        // services from the start call.
        final long begin = System.currentTimeMillis();
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                // Null when no service list is configured; the monitor then finds startingList
                // empty and returns at once.
                ServiceItem[] items = ServiceConfig.getServerItems();
                if (items != null)
                    for (ServiceItem item : items)
                        LifecycleManager.startService(item);
                LifecycleManager.startServiceMonitor(begin);
            }
        }, "Lifecycle-start-service");
        // Daemon, so this thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    // Polls once per second (at most 600 times) and starts children of services that have finished starting.
    private static void startServiceMonitor(long begin)
    {
        try
        {
            int N = 600;
            while (N-- > 0)
            {
                // Checked before the sleep, so an empty list ends monitoring without a final
                // one-second wait.
                if (startingList.isEmpty())
                    break;
                Thread.sleep(1000L);
                // Snapshot. Children added by startService during this pass are not in it and are
                // checked on the next pass.
                ServiceItem[] snapshot = startingList.toArray(new ServiceItem[0]);
                for (int i = 0; i < snapshot.length; i++)
                {
                    ServiceItem item = snapshot[i];
                    // A service may return from start() before it reports started, so completion
                    // is detected by polling isStarted rather than by the start thread ending.
                    if (item.instance.isStarted())
                    {
                        // Set before launching children because startService reads parent.started;
                        // a child of A and B found in the same pass is skipped while A is handled
                        // and launched while B is handled.
                        item.started = true;
                        for (ServiceItem child : item.children)
                        {
                            startService(child);
                        }
                        synchronized (startedList) {
                            startedList.add(item);
                        }
                        // Removed only after the children were added, so the list never looks
                        // empty while work is still pending.
                        startingList.remove(item);
                    }
                }
            }
            long end = System.currentTimeMillis();
            log.info("lifecycle staring service finished, cost " + (end - begin) + "ms");
            // Items still listed after the cap never have their children launched, because the
            // monitor has ended.
            if (!startingList.isEmpty())
                log.warn("service not start in " + (end - begin) + "ms: " + startingList);
        } catch (InterruptedException e) {
            // Interruption ends monitoring early, and children of items still pending are never
            // launched.
            log.warn("Error when start service,", e);
        }
    }

    private static void startService(final ServiceItem item)
    {
        // Disabled items are skipped for good. An item with an unstarted parent is skipped for now
        // and retried when the monitor detects its next parent.
        if ((item.disable) || (!item.isAllInputFinished()))
        {
            return;
        }
        // Added before the thread starts, so the monitor counts it as pending even before start()
        // runs.
        startingList.add(item);
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                LifecycleManager.log.info("Starting server " + item.name + " by class " + item.className);
                try {
                    item.instance.start();
                } catch (Throwable t) {
                    LifecycleManager.log.error("Error when starting server " + item.name + " by class " + item.className, t);
                    // A failed item is never marked started, so its children never launch and
                    // stop() does not stop it.
                    LifecycleManager.startingList.remove(item);
                }
            }
        }, "Lifecycle-start-service-" + startThreadIndex.getAndIncrement());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Waits for the stop thread, so a shutdown hook ends only after the services have stopped.
     * Configured services stop in reverse completion order, then system services in their start
     * order.
     */
    public static void stop()
    {
        final ArrayList<ServiceItem> list;
        synchronized (LifecycleManager.startedList) {
            // Copied under the lock; items the monitor adds after this copy are not stopped.
            list = new ArrayList<ServiceItem>(LifecycleManager.startedList);
        }
        Thread stopThread = new Thread(new Runnable()
        {
            public void run() {
            	 // Items were recorded in detection order, with children after their parents, so
            	 // the reverse walk stops children first.
            	 for (int i = list.size() - 1; i >= 0; i--) {
                     ServiceItem item = list.get(i);
                     try {
                         LifecycleManager.log.info("Stopping server " + item.name + " by class " + item.className);
                         item.instance.stop();
                         LifecycleManager.log.info("Stopped server " + item.name + " by class " + item.className);
                     } catch (Throwable e) {
                         LifecycleManager.log.error("Error when Stopped server " + item.name, e);
                     }
                 }
            	 
            	 if (sysServices != null) {
            		 for (Service service : sysServices) {
					     try {
							 // Services that never reported started are skipped.
							 if (service.isStarted()) {
							     LifecycleManager.log.info("Stopping service " + service.getName());
							     service.stop();
							     LifecycleManager.log.info("Stopped service " + service.getName());
							 }
						 } catch (Throwable t) {
							 LifecycleManager.log.error("Stop service: " + service.getName() + " occur error.", t);
						 }
            		 }
            	 }
            }
        }
        , "Lifecycle-stop-service");
        stopThread.start();
        try {
            stopThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; stop then returns without waiting for the stop thread
            // to finish.
            Thread.currentThread().interrupt();
        }
    }
}
