/*
 * Collects connection and pool statistics for monitoring and publishes them as a single MXBean,
 * registered with the platform MBean server when the class loads. statConnectionOnCreate is the
 * only way entries and counts come in: each new connection bumps both counters and gets a creation
 * record in a concurrent map, and a release listener undoes the active part. The getters read
 * these records or delegate to the data source manager held by DataSourceFactory. toString joins
 * every getter into one text report.
 */
package kd.bos.db.datasource;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataSourceMXBeanImpl implements DataSourceMXBean {

	private static Log logger = LogFactory.getLog(DataSourceMXBeanImpl.class);
	
	/**
	 * SimpleDateFormat is not thread-safe, so the one shared instance is used only inside a lock
	 * on itself.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static String formatTime(long time) {
		synchronized (sdf) {
			return sdf.format(new Date(time));
		}
	}
	private static final String objName = "kd.bos.db.datasource:name=DataSourceMXBean";
	/**
	 * Created when the class loads; if the constructor's registration fails, the failure is only
	 * logged, so the counters still work without JMX.
	 */
	private static final DataSourceMXBeanImpl mb = new DataSourceMXBeanImpl();
	
	/**
	 * Creation record for one connection. It keeps the start time, and a stack trace only if
	 * capture was on when the record was built, so switching capture later does not change
	 * existing records.
	 */
	private static class ConnectionThreadStackInfo {
		private long createTime = System.currentTimeMillis();
		private DelegateConnection con;
		private String stack = null;
		private ConnectionThreadStackInfo(DelegateConnection con) {
			this.con = con;
			if(mb.isEnableConnectionThreadStack()) {
				StackTraceElement[] ses = Thread.currentThread().getStackTrace();
				StringBuilder sb = new StringBuilder(512);
				// Starts at index 5 to drop the top frames, which include Thread.getStackTrace,
				// this constructor and statConnectionOnCreate.
				for(int i = 5; i < ses.length; i++) {
					sb.append(ses[i]).append('\n');
				}
				this.stack = sb.toString();
			}
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(1024);
			sb.append("#" + con).append('\n');
			sb.append("#Ref=" + con.getRef()).append('\n');
			sb.append("#CreateTime=" + formatTime(createTime)).append('\n');
			// Hold time is measured at the moment toString runs, so the same record prints a
			// larger value each time.
			sb.append("#HoldTime=" + (System.currentTimeMillis() - createTime) + "ms").append('\n');
			if(stack != null) {
				sb.append("#[STACK]\n").append(stack);
			}
			return sb.toString();
		}
	}
	
	/** 
	 * 活跃连接及其创建信息，连接释放前移除
	 */
	private static final Map<DelegateConnection, ConnectionThreadStackInfo> actionConnectThreadStackMap = 
							new ConcurrentHashMap<DelegateConnection, ConnectionThreadStackInfo>();

	/**
	 * The active count goes back down only when the connection's before-release listener runs,
	 * which also removes the map entry; the created count only grows.
	 */
	public static void statConnectionOnCreate(DelegateConnection con) {
		mb.connection_active_count.incrementAndGet();
		mb.connection_created_count.incrementAndGet();
		actionConnectThreadStackMap.put(con, new ConnectionThreadStackInfo(con));
		con.addBeforeReleaseListener(()-> {
			actionConnectThreadStackMap.remove(con);
			mb.connection_active_count.decrementAndGet();
		});
	}
	
	public static DataSourceMXBean get() {
		return mb;
	}
	
	private DataSourceMXBeanImpl() {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
			mbs.registerMBean(this, new ObjectName(objName));
		} catch (Exception e) {
			logger.warn("register datasource MXBean error", e);
		}
	}
	
	private AtomicInteger connection_active_count = new AtomicInteger();
	private AtomicLong connection_created_count = new AtomicLong();
	
	@Override
	public Date now() {
		return new Date();
	}

	@Override
	public Map<String, String> getDataSourceConfig() {
		// Copies the manager's Properties into a plain map, casting each key to String; a null
		// Properties gives an empty map.
		Properties ps = DataSourceFactory.getDataSourceManager().getDataSourceConfig();
		if(ps != null) {
			Map<String, String> map = new HashMap<>(ps.size());
			for(Object key : ps.keySet()) {
				map.put((String)key, ps.getProperty((String)key));
			}
			return map;
		}
		return new HashMap<>();
	}
	
	@Override
	public int getActiveConnectionCount() {
		return connection_active_count.get();
	}

	@Override
	public long getCreatedConnectionCount() {
		return connection_created_count.get();
	}
	
	@Override
	public String getDataSourcePoolType() {
		return DataSourceFactory.getDataSourceManager().getDataSourceType().name();
	}

	@Override
	public int getAppCount() {
		return DataSourceFactory.getDataSourceManager().getAppCount();
	}
	
	@Override
	public Set<String> getAppIds() {
		return DataSourceFactory.getDataSourceManager().getAppIds();
	}

	@Override
	public int getDataSourcePoolCount() {
		return DataSourceFactory.getDataSourceManager().getDatasourceCount();
	}

	@Override
	public String getDataSourcePoolSummary() {
		return DataSourceFactory.getDataSourceManager().statTotalPoolStatus().toString();
	}

	@Override
	public Map<String,String> getDataSourceAppsMap() {
		return DataSourceFactory.getDataSourceManager().getDataSourceAppsMap();
	}

	@Override
	public Map<String, List<String>> getActiveConnectionThreadStack() {
		Map<String, List<String>> stackMap = new TreeMap<>();
		// Iterates a copy of the keys and skips entries whose record has gone, since connections
		// can be released while the report is built.
		for (DelegateConnection con : new HashSet<>(actionConnectThreadStackMap.keySet())) {
			ConnectionThreadStackInfo si = actionConnectThreadStackMap.get(con);
			if(si != null) {
				// Key shape: #[create time]config route key@connection route key-id. With the
				// yyyy-MM-dd HH:mm:ss format, the TreeMap orders entries from oldest to newest
				// creation.
				String key = "#[" + formatTime(si.createTime) + ']' + con.getDBConfig().getRouteKey() + '@' + con.getRouteKey() + '-' + con.id();
				stackMap.put(key, Arrays.asList(si.toString().split("\n")));
			}
		}
		return stackMap;
	}
	
	@Override
	public Map<String, List<String>> getActiveConnectionTop10LongTerm() {
		List<ConnectionThreadStackInfo> stacks = new ArrayList<>(actionConnectThreadStackMap.values());
		Collections.sort(stacks, new Comparator<ConnectionThreadStackInfo>() {
			@Override
			public int compare(ConnectionThreadStackInfo o1, ConnectionThreadStackInfo o2) {
				// Compares by the sign of the difference rather than casting a long to int, which
				// sorts by ascending creation time, oldest first.
				long t = o1.createTime - o2.createTime;
				return t == 0? 0 : (t > 0? 1 : -1);
			}
		});
		long ts = System.currentTimeMillis();
		// Keeps at most the ten oldest; with three active connections, all three are kept. Example
		// key: #1.(1500ms) for a connection held 1500 ms.
		stacks = stacks.subList(0, Math.min(10, stacks.size()));
		Map<String, List<String>> ret = new TreeMap<>();
		int i = 1;
		for(ConnectionThreadStackInfo stack : stacks) {
			String key = "#" + i + ".(" + (ts - stack.createTime) + "ms)" + stack.con.getDBConfig().getRouteKey() + '@' + stack.con.getRouteKey() + '-' + stack.con.id();
			i ++;
			ret.put(key, Arrays.asList(stack.toString().split("\n")));
		}
		return ret;
	}
	
	@Override
	public String toString() {
		// Calls every getter, including both stack reports, so producing this text costs at least
		// as much as those reports.
		StringBuilder sb = new StringBuilder(4096);
		sb.append("now=").append(now());
		sb.append("\ndatasource.metric.connection.threadstack\n\t" + isEnableConnectionThreadStack());
		sb.append("\ngetDataSourceConfig");
		Map<String, String> dataSourceConfig = getDataSourceConfig();
		for (String key : dataSourceConfig.keySet()) {
			sb.append("\n\t").append(key).append('=').append(dataSourceConfig.get(key));
		}
		
		sb.append("\ngetDataSourcePoolType\n\t").append(getDataSourcePoolType());
		sb.append("\ngetAppCount\n\t").append(getAppCount());
		
		sb.append("\ngetAppIds");
		for(String appId : getAppIds()) {
			sb.append("\n\t").append(appId);
		}
		
		sb.append("\ngetDataSourcePoolCount\n\t").append(getDataSourcePoolCount());
		sb.append("\ngetDataSourcePoolSummary\n\t").append(getDataSourcePoolSummary());
		sb.append("\ngetDataSourceAppsMap");
		Map<String, String> dataSourceAppsMap = getDataSourceAppsMap();
		for(String ds : dataSourceAppsMap.keySet()) {
			sb.append("\n\t" + ds).append(" : ").append(dataSourceAppsMap.get(ds));
		}
		sb.append("\ngetActiveConnectionCount\n\t").append(getActiveConnectionCount());
		sb.append("\ngetCreatedConnectionCount\n\t").append(getCreatedConnectionCount());
		
		sb.append("\ngetActiveConnectionThreadStack");
		Map<String,List<String>> activeConnectionThreadStack = getActiveConnectionThreadStack();
		for(String con : activeConnectionThreadStack.keySet()) {
			sb.append("\n\t").append(con);
			for(String stackLline : activeConnectionThreadStack.get(con)) {
				sb.append("\n\t\t").append(stackLline);
			}
		}
		
		sb.append("\ngetActiveConnectionTop10LongTerm");
		
		Map<String,List<String>> activeConnectionTop10LongTerm = getActiveConnectionTop10LongTerm();
		for(String con : activeConnectionTop10LongTerm.keySet()) {
			sb.append("\n\t").append(con);
			for(String stackLline : activeConnectionTop10LongTerm.get(con)) {
				sb.append("\n\t\t").append(stackLline);
			}
		}
		
		return sb.toString();
	}

	@Override
	public boolean isEnableConnectionThreadStack() {
		// True only when the system property is set to true, ignoring case; the property is read
		// afresh on each call.
		return Boolean.getBoolean("datasource.metric.connection.threadstack");
	}

	@Override
	public void enableConnectionThreadStack() {
		// Sets a JVM-wide system property, which affects only connections created after this call.
		System.setProperty("datasource.metric.connection.threadstack", String.valueOf(true));
	}

	@Override
	public void disenableConnectionThreadStack() {
		// Existing records keep any stack already captured.
		System.setProperty("datasource.metric.connection.threadstack", String.valueOf(false));
	}
	
}
