/*
 * Mounts the monitor's HTTP endpoints on either a MonitorHttpServer or a Jetty
 * ServletContextHandler, optionally under a context path prefix. install0 registers the fixed set
 * of pages, the JSON feeds and the Jolokia JMX bridge, records the server, then replays handlers
 * added earlier through registyHandler. registyHandler in turn pushes a new handler onto every
 * server already installed. Both methods hold the class lock, so a handler registered around the
 * time of an install reaches that server by one path or the other.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.monitor.auth.LoginHandler;
import kd.bos.monitor.cluster.NodeListHandler;
import kd.bos.monitor.datasource.DataSourceHandler;
import kd.bos.monitor.dlock.DLockHandler;
import kd.bos.monitor.jmx.chart.ChartJsonHandler;
import kd.bos.monitor.jmx.chart.ConnectPoolChartJsonHandler;
import kd.bos.monitor.jmx.chart.ElkChartJsonHandler;
import kd.bos.monitor.log.LogQueryHandler;
import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.mq.rabbit.handler.RabbitmqMgrHandler;
import kd.bos.monitor.mq.rabbit.handler.RabbitmqResourceHandler;
import kd.bos.monitor.objmem.ObjMeminfoHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.redis.RedisMrgHandler;
import kd.bos.monitor.servletadapter.AdapterServlet;
import kd.bos.monitor.sysprop.SystemPropHandler;
import kd.bos.monitor.tempfile.DownloadHandler;
import kd.bos.monitor.testspeed.SpeedTestHandler;
import kd.bos.monitor.thread.ThreadDumpHandler;
import kd.bos.monitor.threadcpu.handler.ThreadCpuResourceHandler;
import kd.bos.monitor.threadcpu.handler.ThreadCpuSnapHandler;
import kd.bos.monitor.trace.TraceHandler;
import kd.bos.monitor.trace.TraceJsonHandler;
import kd.bos.monitor.trace.TraceListHandler;
import kd.bos.monitor.trace.TraceResourceHandler;
import kd.bos.monitor.trace.TraceServiceHandler;
import kd.bos.monitor.trace.TraceSpanHandler;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jolokia.jvmagent.JolokiaHttpHandler;
import org.jolokia.util.ConfigKey;

public class MonitorInstaller {

	/**
	 * One Jolokia handler, created and started when the class loads, is shared by every installed
	 * server.
	 */
	private static JolokiaHttpHandler jolokiaHttpHandler;
	/**
	 * Servers installed so far, kept so that later registyHandler calls reach them; the type is
	 * Object because two unrelated server kinds are accepted.
	 */
	private static List<Object> serverList = new ArrayList<>();
	/**
	 * Extra handlers keyed by context path; registering the same path again replaces the stored
	 * handler, and servers already installed receive the new one as well.
	 */
	private static Map<String, HttpHandler> contextHandlers = new ConcurrentHashMap<>();

	static {
		Map<ConfigKey, String> config = new HashMap<>();
		config.put(ConfigKey.AGENT_CONTEXT, "/monitor/jmxapi"); // the path the handler is mounted on below
		// The restriction policy file must be on the classpath; if it is not, getResource returns
		// null and class initialization fails with a NullPointerException.
		config.put(ConfigKey.POLICY_LOCATION,
				MonitorInstaller.class.getResource("/bos-monitor/jmx/jolokia-restrictions.xml").toString());
		jolokiaHttpHandler = new JolokiaHttpHandler(config);
		jolokiaHttpHandler.start(false);
	}

	public synchronized static void registyHandler(String contextPath, HttpHandler handler) {
		contextHandlers.put(contextPath, handler);
		// Servers installed before this call get the handler immediately; servers installed later
		// get it from the replay in install0.
		if (!serverList.isEmpty()) {
			serverList.forEach(v -> addHandler(v, contextPath, handler));
		}
	}

	public static void install(ServletContextHandler server) throws IOException {
		install0(server, "");
	}

	public static void install(ServletContextHandler server, String contextPath) throws IOException {
		install0(server, contextPath);
	}

	public static void install(MonitorHttpServer server) throws IOException {
		install0(server, "");
	}

	/**
	 * contextPath is prefixed to every path, e.g. "/app" gives "/app/monitor/dlock";
	 * install(MonitorHttpServer) and the one-argument servlet install pass "".
	 */
	private static synchronized void install0(Object server, String contextPath) throws IOException {
		NodeListHandler nodeListHandler = new NodeListHandler();
		addHandler(server, contextPath + "/monitor/nodelist", nodeListHandler);
		addHandler(server, contextPath + "/monitor/systemproperties", new SystemPropHandler());
		addHandler(server, contextPath + "/monitor/threaddump", new ThreadDumpHandler());
		// On MonitorHttpServer the "/monitor/" context matches by prefix, and the JDK server picks
		// the longest matching context, so any /monitor/... path without its own handler falls
		// back to the node list.
		addHandler(server, contextPath + "/monitor/", nodeListHandler);
		addHandler(server, contextPath + "/monitor", nodeListHandler);
		addHandler(server, contextPath + "/monitor/login", LoginHandler.instance);
		addHandler(server, contextPath + "/monitor/datasource", new DataSourceHandler());
		addHandler(server, contextPath + "/monitor/dlock", new DLockHandler());
		addHandler(server, contextPath + "/monitor/speedtest", new SpeedTestHandler());
		addHandler(server, contextPath + "/monitor/download", new DownloadHandler());
		addHandler(server, contextPath + "/monitor/logquery", new LogQueryHandler());
		addHandler(server, contextPath + "/monitor/redis", new RedisMrgHandler());

		addHandler(server, contextPath + "/monitor/proxy", new ProxyHandler(true));
		addHandler(server, contextPath + "/monitor/proxy0", new ProxyHandler(false));

		// jmx chart
		String jmxapiUrl = contextPath + "/monitor/jmxapi";
		String chartJsonUrl = contextPath + "/monitor/charts.json";
		// The Jolokia bridge is mounted under jmxapiUrl, the same URL that each chart page below
		// receives in its variables map.
		addHandler(server, jmxapiUrl + "/", jolokiaHttpHandler);
		ChartJsonHandler chartHandler = new ChartJsonHandler();
		addHandler(server, chartJsonUrl, chartHandler);
		Map<String, String> variables = new HashMap<>();
		variables.put("jmxapiUrl", jmxapiUrl);
		variables.put("chartJsonUrl", chartJsonUrl);
		// Each chart page pairs the shared resource root with its own mount path and with a
		// variables map holding the Jolokia URL and its own chart JSON URL; the metric,
		// connectPool and elk groups differ only in these paths.
		MetricHandler handler = new MetricHandler("/bos-monitor/jmx/web", contextPath + "/monitor/metric", variables);
		addHandler(server, contextPath + "/monitor/metric", handler);
		addHandler(server, contextPath + "/monitor/metric/*", handler);

		// 连接池 chart
		String connectchartJsonUrl = contextPath + "/monitor/connectcharts.json";
		ConnectPoolChartJsonHandler connectchartHandler = new ConnectPoolChartJsonHandler();
		addHandler(server, connectchartJsonUrl, connectchartHandler);
		Map<String, String> connectvariables = new HashMap<>();
		connectvariables.put("jmxapiUrl", jmxapiUrl);
		connectvariables.put("chartJsonUrl", connectchartJsonUrl);
		MetricHandler connecthandler = new MetricHandler("/bos-monitor/jmx/web",
				contextPath + "/monitor/connectPool", connectvariables);
		addHandler(server, contextPath + "/monitor/connectPool", connecthandler);
		addHandler(server, contextPath + "/monitor/connectPool/*", connecthandler);

		// elk chart
		String elkchartJsonUrl = contextPath + "/monitor/elkcharts.json";
		ElkChartJsonHandler elkchartHandler = new ElkChartJsonHandler();
		addHandler(server, elkchartJsonUrl, elkchartHandler);
		Map<String, String> elkvariables = new HashMap<>();
		elkvariables.put("jmxapiUrl", jmxapiUrl);
		elkvariables.put("chartJsonUrl", elkchartJsonUrl);
		MetricHandler elkhandler = new MetricHandler("/bos-monitor/jmx/web", contextPath + "/monitor/elk", elkvariables);
		addHandler(server, contextPath + "/monitor/elk", elkhandler);
		addHandler(server, contextPath + "/monitor/elk/*", elkhandler);
		
		// cpu TOP
		String cpuapiUrl = contextPath + "/monitor/threadCpuCollect";
		Map<String, String> cpuvariables = new HashMap<>();
		cpuvariables.put("apiUrl", cpuapiUrl);
		// The thread CPU page receives only the collect URL, which ThreadCpuSnapHandler serves
		// below.
		ThreadCpuResourceHandler tophandler = new ThreadCpuResourceHandler("/bos-monitor/threadcpu", contextPath + "/monitor/top", cpuvariables);
		addHandler(server, contextPath + "/monitor/top", tophandler);
		addHandler(server, contextPath + "/monitor/top/*", tophandler);
		addHandler(server, contextPath + "/monitor/threadCpuCollect", new ThreadCpuSnapHandler());
		
		// rabbitmq_management
        String rabbitapiUrl = contextPath + "/monitor/rabbitmqMgr";
        Map<String, String> rabbitvariables = new HashMap<>();
        rabbitvariables.put("apiUrl", rabbitapiUrl);
        // This follows the CPU page pattern: the resource handler receives the rabbitmqMgr URL,
        // which RabbitmqMgrHandler serves.
        RabbitmqResourceHandler rabbitResourceHandler = new RabbitmqResourceHandler("/bos-monitor/rabbit", contextPath + "/monitor/rabbit", rabbitvariables);
        addHandler(server, contextPath + "/monitor/rabbit", rabbitResourceHandler);
        addHandler(server, contextPath + "/monitor/rabbit/*", rabbitResourceHandler);
        addHandler(server, contextPath + "/monitor/rabbitmqMgr", new RabbitmqMgrHandler());

		// trace
		Map<String, String> tracevariables = new HashMap<>();
		TraceResourceHandler traceResourceHandler     = new TraceResourceHandler("/bos-monitor/trace", contextPath + "/monitor/tc",  tracevariables);
        addHandler(server, contextPath + "/monitor/tc/*", traceResourceHandler);
        addHandler(server, contextPath + "/monitor/tc/traces/*", new TraceHandler("/bos-monitor/trace"));
        addHandler(server, contextPath + "/monitor/tc/api/v1/trace/*", new TraceJsonHandler());
        addHandler(server, contextPath + "/monitor/tc/api/v1/services", new TraceServiceHandler());
        addHandler(server, contextPath + "/monitor/tc/api/v1/spans", new TraceSpanHandler());
        addHandler(server, contextPath + "/monitor/tc/api/v1/traces", new TraceListHandler());
        
        //OBJECTMEM OBJECTCOUNT
        addHandler(server, contextPath + "/monitor/meminfo",new ObjMeminfoHandler("/bos-monitor/meminfo", contextPath + "/monitor/meminfo",  tracevariables));
        
        // The server is recorded before the replay, so a later registyHandler call reaches it too;
        // both steps run under the class lock, so no registration can slip between them.
        serverList.add(server);

		if (!contextHandlers.isEmpty()) {
			// Replays the handlers registered through registyHandler before this install.
			contextHandlers.forEach((k, v) -> addHandler(server, k, v));
		}

	}

	private static void addHandler(Object server, String context, HttpHandler handler) {
		if (server instanceof MonitorHttpServer) {
			((MonitorHttpServer) server).addHandler(context, handler);
		} else if (server instanceof ServletContextHandler) {
			((ServletContextHandler) server).addServlet(new ServletHolder(new AdapterServlet(handler)), context);
		}
	}
}
