package kd.bos.ha.watch.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.config.client.ZkTestConfig;
import kd.bos.ha.HAService;
import kd.bos.ha.watch.alarm.AlarmState;
import kd.bos.ha.watch.alarm.Statistic;
import kd.bos.ha.watch.data.GetMetricStatisticsRequest;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;
import stubs.sms.SmsApiStandIn;

/**
 * HAService starts the alarm watch and sends it the node's MetricSystem metrics through HaWatchSender every
 * 10 s; an alarm of ha.watch.alarmlist over a gauge; the watch's loop
 * (ha.watch.monitor, every 10 s) turns it to ALARM and runs its logger, shell and SMS actions, then back to OK.
 */
public class WatchServerTest {
	private static ZkTestConfig zk;
	private static SmsApiStandIn sms;
	private static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("kd-test-016-ha-watch").toFile();
		File shell = new File(dir, "alarm.sh");
		// printf '%s\n' "$@" writes each argument on a line of its own into shell.out, so the test
		// can read back exactly what ShellSpi passed in.
		Files.write(shell.toPath(), ("#!/bin/sh\nprintf '%s\\n' \"$@\" > " + new File(dir, "shell.out") + "\necho shell ran\n")
				.getBytes(StandardCharsets.UTF_8));
		// The alarm's shellCmd is the script path itself, so the script has to be executable.
		shell.setExecutable(true);
		sms = new SmsApiStandIn();
		int smsPort = sms.start(0);

		zk = new ZkTestConfig("/kd-test-016-ha-watch", "c1");
		// Only LoggerSpi writes to spi.log, with the bare message as the pattern, so the file
		// holds nothing but its output.
		zk.put("config/common/prop/log.config", "<configuration><appender name=\"FILE\" class=\"ch.qos.logback.core.FileAppender\">"
				+ "<file>" + new File(dir, "spi.log") + "</file><encoder><pattern>%msg%n</pattern></encoder></appender>"
				+ "<logger name=\"kd.bos.ha.watch.action.spi.LoggerSpi\" level=\"INFO\"><appender-ref ref=\"FILE\"/></logger></configuration>");
		// The watch loop runs every 10 s; the 60 s waits below leave room for several rounds.
		zk.put("config/common/prop/ha.watch.monitor", "enable=true\ninterval=10");
		zk.put("config/common/prop/ha.watch.smsapiconfig", "kd.sms.apiUrl=http://127.0.0.1:" + smsPort
				+ "/sms/send,kd.sms.clientID=c1,kd.sms.smsCode=S0,kd.sms.smsCodeAlarm=S1,kd.sms.smsCodeOK=S2");
		zk.put("config/common/prop/ha.watch.alarmlist", alarmList(80));
		zk.put("config/app1/prop/test.016.app", "a");
		zk.useAsGlobal("app1");
		LogFactory.getLog(WatchServerTest.class);
	}

	/**
	 * One alarm on the gauge: the Average over a 10 s period, judged on one period, fires when the
	 * value is greater than the threshold. The alarm has three ALARM actions and one OK action.
	 * For example, 95 against 80 is ALARM, and 95 against 99 returns to OK.
	 */
	private static String alarmList(int threshold) {
		return "[{\"name\":\"cpu-high\",\"category\":\"kd.metrics\",\"metricName\":\"kd.metrics.hatest.cpu.load\","
				+ "\"statistic\":\"Average\",\"period\":10,\"evaluationPeriods\":1,\"comparisonOperator\":\"GreaterThanThreshold\","
				+ "\"threshold\":" + threshold + ",\"unit\":\"Percent\",\"slientPeriod\":300,\"actionEnabled\":true,\"actions\":["
				+ "{\"name\":\"log\",\"actionType\":\"LoggerSpi\",\"state\":\"ALARM\"},"
				+ "{\"name\":\"shell\",\"actionType\":\"ShellSpi\",\"state\":\"ALARM\",\"config\":\"{\\\"shellCmd\\\":\\\"" + new File(dir, "alarm.sh") + "\\\"}\"},"
				+ "{\"name\":\"sms\",\"actionType\":\"SmsSpi\",\"state\":\"ALARM\",\"config\":\"{\\\"phone\\\":\\\"13800000000\\\"}\"},"
				+ "{\"name\":\"ok\",\"actionType\":\"SmsSpi\",\"state\":\"OK\",\"config\":\"{\\\"phone\\\":\\\"13900000000\\\"}\"}]}]";
	}

	@AfterClass
	public static void tearDown() throws Exception {
		WatchServer.getInstance().stop();
		sms.stop();
		zk.close();
		// The files are deleted first, because File.delete only removes a directory once it is
		// empty.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	@Test
	public void alarmTurnsToAlarmAndBackRunningTheStatesActions() throws Exception {
		// 95% against "> 80 Percent"; data of a metric without an alarm is not kept
		MetricSystem.registerGauge("kd.metrics.hatest.cpu.load", () -> 0.95);
		// This counter has no alarm; the query further down shows that its data was not stored.
		MetricSystem.counter("kd.metrics.hatest.other").inc();
		// HAService starts the watch as ha.watch.monitor enables it
		new HAService().start();
		WatchServer server = WatchServer.getInstance();
		assertTrue(server.getActionMonitor().isStarted());

		// The deadline covers the 10 s send interval plus several 10 s watch rounds.
		long end = System.currentTimeMillis() + 60000;
		// the watch runs the actions first, then stores the state
		while ((sms.received().isEmpty() || state(server) != AlarmState.ALARM) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(AlarmState.ALARM, state(server));

		List<JSONObject> texts = sms.received();
		// Exactly one SMS arrives, because the "ok" action belongs to the OK state and has not run
		// yet.
		assertEquals(1, texts.size());
		assertEquals("13800000000", texts.get(0).getString("phone"));
		assertEquals("S1", texts.get(0).getString("smsCode"));
		assertTrue(texts.get(0).getString("content"), texts.get(0).getString("content").startsWith("[cpu-high] 发生告警。"));
		assertTrue(texts.get(0).getString("content").contains("当前数据: [95.0%]"));

		String log = new String(Files.readAllBytes(new File(dir, "spi.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("kd.bos.ha.watch.action.spi.LoggerSpi:[cpu-high] 发生告警。"));
		String shellOut = new String(Files.readAllBytes(new File(dir, "shell.out").toPath()), StandardCharsets.UTF_8);
		// The script received "HaWatch" as its first argument and the alarm text as its second;
		// later arguments include the alarm definition with its threshold of 80.
		assertTrue(shellOut, shellOut.startsWith("HaWatch\n[cpu-high] 发生告警。\n"));
		assertTrue(shellOut.contains("\"threshold\":80"));
		GetMetricStatisticsRequest other = new GetMetricStatisticsRequest();
		other.setCategory("kd.metrics");
		other.setMetricName("kd.metrics.hatest.other");
		other.setStatistics(Statistic.Sum);
		// A start time of 0 covers every stored point, so null means nothing at all was kept for
		// this metric.
		other.setStartTime(new Date(0));
		assertNull(server.getMetricDataStore().getMetricData(other));

		// moving the threshold past 95% in ZooKeeper turns it back to OK, which runs the OK action only
		zk.put("config/common/prop/ha.watch.alarmlist", alarmList(99));
		end = System.currentTimeMillis() + 60000;
		// Both conditions are needed: the second SMS and the OK state do not become visible at the
		// same moment.
		while ((sms.received().size() < 2 || state(server) != AlarmState.OK) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		texts = sms.received();
		assertEquals(2, texts.size());
		// The second text goes to the OK action's phone number, with the recovery code.
		assertEquals("13900000000", texts.get(1).getString("phone"));
		assertEquals("S2", texts.get(1).getString("smsCode"));
		assertTrue(texts.get(1).getString("content"), texts.get(1).getString("content").startsWith("[cpu-high] 已恢复正常。"));
		assertEquals(AlarmState.OK, state(server));
	}

	/**
	 * Looks the alarm up by category, metric name and alarm name, the same three values as in
	 * alarmList.
	 */
	private static AlarmState state(WatchServer server) {
		return server.getMetaStore().getAlarm("kd.metrics", "kd.metrics.hatest.cpu.load", "cpu-high").getState();
	}
}
