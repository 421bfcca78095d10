package kd.bos.monitor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.ZkTestConfig;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.service.MonitorServerService;
import kd.bos.zk.ZKFactory;

import stubs.elasticsearch.ElasticsearchStandIn;
import stubs.zipkin.ZipkinStandIn;

/**
 * For tests: one node of cluster monitor-test in this JVM, set up from conf/cluster.properties
 * loaded into this machine's ZooKeeper under a root of its own (/kd-test-monitor-&lt;pid&gt;), with
 * the monitor and JMX adapter on free ports, Elasticsearch and Zipkin stand-ins, and
 * MonitorServerService started as the node starts it. The tree is removed when the JVM ends.
 */
public class MonitorTestNode {

	public static final String CLUSTER = "monitor-test";
	private static final String ROOT = "/kd-test-monitor-"
			+ ManagementFactory.getRuntimeMXBean().getName().replaceAll("[^0-9A-Za-z]", "-");

	public static int monitorPort;
	public static int jmxPort;
	public static ElasticsearchStandIn es;
	public static int esPort;
	public static ZipkinStandIn zipkin;
	public static int zipkinPort;
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		es = new ElasticsearchStandIn();
		esPort = es.start(0);
		zipkin = new ZipkinStandIn();
		zipkinPort = zipkin.start(0);
		monitorPort = freePort();
		// two free ports in turn can be the same one, and then the JDMK adapter cannot bind
		do {
			jmxPort = freePort();
		} while (jmxPort == monitorPort);

		Properties settings = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream("conf/cluster.properties"),
				StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		settings.setProperty("common/MONITOR_HTTP_PORT", String.valueOf(monitorPort));
		settings.setProperty("common/JMX_HTTP_PORT", String.valueOf(jmxPort));
		settings.setProperty("common/JAVA_HOME", System.getProperty("java.home"));
		settings.setProperty("common/perf.collector.enable", "true");
		settings.setProperty("common/monitor.es.url", "http://127.0.0.1:" + esPort + "/");
		settings.setProperty("common/monitor.collectes.enable", "true");
		settings.setProperty("common/monitor.zipkin.url", "http://127.0.0.1:" + zipkinPort);
		settings.setProperty("common/SystemPropertiesNotShow", "monitor.test.hidden");

		ZkTestConfig zk = new ZkTestConfig(ROOT, CLUSTER);
		for (String name : settings.stringPropertyNames()) {
			int i = name.indexOf('/');
			if (i > 0) {
				zk.put("config/" + name.substring(0, i) + "/prop/" + name.substring(i + 1), settings.getProperty(name));
			}
		}
		zk.useAsGlobal(settings.getProperty("appName"));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				zk.close();
			} catch (Exception e) {
				// the tree stays; it is rewritten on the next run
			}
		}));
		// as the node's ConfigurationService does: the settings become system properties
		ConfigurationFactory.getGlobalConfiguration();
		new MonitorServerService().start();
		// the proxy relays only to registered nodes: wait for this one's registration
		for (int i = 0; i < 50 && ZKFactory.getZKClient(System.getProperty("configUrl")).checkExists()
				.forPath(MonitorConfig.getNodeInfo().getNodePath()) == null; i++) {
			Thread.sleep(100);
		}
		started = true;
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + monitorPort + path;
	}

	/**
	 * GET (body null) or POST; returns "status\n" + body.
	 */
	public static String call(String url, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(60000);
		if (body != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = con.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = con.getResponseCode();
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					bos.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
		}
		return code + "\n" + new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String get(String path) throws IOException {
		return call(url(path), null);
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
