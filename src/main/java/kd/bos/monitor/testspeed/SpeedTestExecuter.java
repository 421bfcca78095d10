/*
 * Collects testers from each registered TesterCreator and runs every test on the "speedtest"
 * thread pool. It then waits up to six seconds for the results. Creators are registered in a
 * static block that must stay below the testers field, so that the list already exists when
 * registerTester runs.
 */
package kd.bos.monitor.testspeed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import kd.bos.threads.ThreadPools;

public class SpeedTestExecuter {
	private static SpeedTestExecuter instance = new SpeedTestExecuter();
	private static List<TesterCreator> testers = new ArrayList<>();

	public static List<TestResultInfo> test() {
		List<SpeedTest> testls = instance.getSpeedTesters();
		List<TestResultInfo> testResult = new ArrayList<>();
		// The result list is filled in submission order, so the index of an entry matches the
		// order of the tests.
		CountDownLatch latch = new CountDownLatch(testls.size());
		testls.forEach(v -> {
			TestResultInfo tri = new TestResultInfo();
			tri.setDes(v.getDes());
			tri.setName(v.getName());
			// -1 means the test has not finished; it stays -1 if the six-second wait ends first.
			tri.setTimestap(-1L);
			testResult.add(tri);
			ThreadPools.executeOnce("speedtest", () -> {
				try {
					tri.setTimestap(v.test());
				} catch (Throwable e) {
					// 0 marks a failure, and the exception message is appended to the description.
					tri.setTimestap(0L);
					tri.setDes(tri.getDes() + ", exception:" + e.getMessage());
				}
				latch.countDown();
			});
			// Waits 10 microseconds between submissions, so the tests do not all start at once.
			LockSupport.parkNanos(10000L);
		});
		try {
			latch.await(6L, TimeUnit.SECONDS);
		} catch (InterruptedException interruptedException) {
			Thread.currentThread().interrupt();
		}
		return testResult;
	}

	public static void registerTester(TesterCreator tester) {
		testers.add(tester);
	}

	private List<SpeedTest> getSpeedTesters() {
		List<SpeedTest> ls = new ArrayList<>();
		testers.forEach(tester -> {
			ls.addAll(tester.getTesters());
		});
		return ls;
	}

	static {
		registerTester(new RedisTesterCreator());
		registerTester(new ZKTesterCreator());
		registerTester(new KDConnectionTesterCreator());
	}
}
