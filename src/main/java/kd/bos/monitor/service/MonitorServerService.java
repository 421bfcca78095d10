/*
 * Starts the monitor HTTP server and the JMX HTTP adapter, then keeps this node registered in
 * ZooKeeper. start() builds a node path under the cluster's monitor root, stores it on the
 * NodeInfo, and schedules a Runner on a single-thread executor every 30 seconds. Each run first
 * makes sure the persistent parent path exists. It then creates an ephemeral node holding the
 * node's JSON, but only if that node is absent, so the registration comes back after ZooKeeper
 * drops the ephemeral node. A failure in either server start is printed and does not block
 * registration.
 */
package kd.bos.monitor.service;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.MonitorServerMain;
import kd.bos.monitor.cluster.NodeInfo;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.jmx.JmxHttpAdapter;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class MonitorServerService implements Service {
	private static Log log = LogFactory.getLog(MonitorServerService.class);
	
	private boolean started = false;
	@Override
	public String getName() {
		return "MonitorServerService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}
	private final Charset charset = Charset.forName("UTF-8");
	public static String getRootPath() {
		String  hosts= System.getProperty("configUrl");
		// The root is the ZooKeeper root resolved from the configUrl property, then the cluster
		// name, then "/runtime/monitor/nodes".
		return ZKFactory.getZkRootPath(hosts)  + Instance.getClusterName() + "/runtime/monitor/nodes";
	}

	@Override
	public void start() {
	    // An IOException here is only printed, so start() goes on to the JMX adapter and the
	    // registration.
	    try {
            MonitorServerMain.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
	    
	    try {
            JmxHttpAdapter.start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
		String zookeeper = System.getProperty("configUrl");
		final String path = getRootPath();
		final NodeInfo info= MonitorConfig.getNodeInfo();
		try {
			// Each node is named "<instanceId>(<ip>)" under the root, so two instances on one IP
			// still get separate nodes.
			final String nodePath = path + "/" + info.getInstanceId() + "(" + info.getIp() + ")";
			info.setNodePath(nodePath);
			// The first run starts at once, and each later run waits 30 seconds after the previous
			// one ends.
			es.scheduleWithFixedDelay(new Runner(path,nodePath,zookeeper,info),0, 30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new KDException(e.getMessage());
		}
		// This is reached only when scheduling succeeded; a scheduling failure is rethrown as
		// KDException and leaves the flag false.
		started = true;
	}
	/**
	 * Recurses up through getParentFile() before creating, so missing ancestors are made from the
	 * root down as empty persistent nodes; the recursion stops when the parent is null.
	 * Backslashes become "/" so a Windows File path still forms a ZooKeeper path.
	 */
	private void createPath(CuratorFramework client, File file) throws Exception {
		if(file == null) {
			return;
		}
		String path = file.getPath().replaceAll("\\\\", "/");
		Stat exists = client.checkExists().forPath(path);
		if(exists == null) {
			createPath( client, file.getParentFile());
			client.getZookeeperClient().getZooKeeper()
			.create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		}
	}
	public void stop() {
		started = false;
	}
	static int PID = -1;
	/**
	 * Parses the pid once from the runtime name, e.g. "1234@host" gives 1234. Any failure stores
	 * 0, and since 0 is not below zero the lookup is not tried again.
	 */
	public static  int getPid() {
		if(PID < 0) {
			try {
				RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
				String name = runtime.getName(); // format: "pid@hostname"
				PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
			} catch (Throwable e) {
				PID = 0;
			}
		}
		return PID;
	}
	/**
	 * One thread serves every registration run; the counter only gives each created thread a
	 * distinct name.
	 */
	private static ScheduledExecutorService es = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		private AtomicInteger atomicInteger = new AtomicInteger(0);
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "MonitorRegistryServcie-" + atomicInteger.incrementAndGet());
		}
	});
	class Runner implements Runnable {
		String parentPath ;
		String path;
		String zookeeper;
		private NodeInfo info;
		public Runner(String parentPath,String path,String zookeeper,NodeInfo info) {
			this.parentPath = parentPath;
			this.path = path;
			this.zookeeper = zookeeper;
			this.info = info;
		}
		@Override
		public void run() {
			try {
				CuratorFramework client = ZKFactory.getZKClient(zookeeper);
				createPath(client,new File(parentPath));
				// The existence check keeps repeated runs from failing on a node that is already
				// registered.
				Stat exists = client.checkExists().forPath(path);
				if(exists == null) {
					client.getZookeeperClient().getZooKeeper()
					.create(path, JSONUtils.toString(info).getBytes(charset), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
				}
			} catch (Exception e) {
				// Catching here lets run() return normally, because scheduleWithFixedDelay cancels
				// later runs once a run throws.
				log.error("Error when register Node:" + info.getInstanceId(), e);
			}
		}
		
	}
}
