package kd.bos.script.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.script.ScriptExecutor;
import kd.bos.script.util.SimpleScriptInfo;

import org.junit.Test;

public class DebugManagerTest {

	private static final String script = "var a = 1;\nvar b = a + 1;\nvar c = b * 10;\nc = c + a;";

	private static DebugResult waitForLine(DebugExecutor de, int line) throws InterruptedException {
		DebugResult result = de.getAtBreakPoint(false);
		long deadline = System.currentTimeMillis() + 10000;
		while (result.getCurrentLine() != line && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			result = de.getAtBreakPoint(false);
		}
		return result;
	}

	private static final String calls = "function inc(x) {\n  var y = x + 1;\n  return y;\n}\n"
			+ "var a = 1;\nvar b = inc(a);\nvar c = b * 10;\nc = c + a;\nvar d = c;";

	// every command may land while the script thread is still on its way into the pause; each run
	// ends with a stop at a breakpoint, which aborts the script
	@Test(timeout = 120000)
	public void sameSessionFinishesTwentyRunsInARow() throws Exception {
		DebugConfig.setDebugEnabled(true);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			for (int i = 0; i < 20; i++) {
				String debugId = "k2-" + UUID.randomUUID();
				try {
					Future<Object> run = pool.submit(() -> DebugManager.runAtDebugMainThread(debugId, () -> {
						ScriptExecutor se = ScriptExecutor.create();
						se.begin();
						try {
							se.exec(new SimpleScriptInfo("calls.js", calls, true));
							return se.getContext().get("d");
						} finally {
							se.end();
						}
					}, () -> "run calls.js"));
					DebugManager dm = DebugManager.waitForDebugManager(debugId);
					dm.setBreakPoint("calls.js", 5);
					assertEquals(5, dm.startupThenGet().getCurrentLine());
					DebugExecutor de = dm.getDebugExecutor();
					de.stepOver();
					assertEquals(1, ((Number) de.evaluate("a").getValue()).intValue());
					de.stepInto();
					assertEquals(1, ((Number) de.evaluate("x").getValue()).intValue());
					de.addWatch("x + 1");
					assertEquals("2", String.valueOf(de.getWatches().getWatches().get("x + 1")));
					de.resume();
					assertEquals(3, waitForLine(de, 3).getCurrentLine());
					de.runToLine(8);
					assertEquals(20, ((Number) de.evaluate("c").getValue()).intValue());
					assertFalse(de.stop().isRunning());
					assertThrows(ExecutionException.class, () -> run.get(10, TimeUnit.SECONDS));
				} finally {
					DebugManager.exit(debugId);
				}
			}
		} finally {
			DebugConfig.setDebugEnabled(false);
			pool.shutdownNow();
		}
	}

	@Test
	public void stopsAtBreakpointStepsReadsVariableAndResumes() throws Exception {
		DebugConfig.setDebugEnabled(true);
		String debugId = "k2-" + UUID.randomUUID();
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			Future<Object> run = pool.submit(() -> DebugManager.runAtDebugMainThread(debugId, () -> {
				ScriptExecutor se = ScriptExecutor.create();
				se.begin();
				try {
					se.exec(new SimpleScriptInfo("k2.js", script, true));
					return se.getContext().get("c");
				} finally {
					se.end();
				}
			}, () -> "run k2.js"));

			DebugManager dm = DebugManager.waitForDebugManager(debugId);
			dm.setBreakPoint("k2.js", 2);
			DebugResult atBreak = dm.startupThenGet();
			assertEquals(2, atBreak.getCurrentLine());
			assertEquals("k2.js", atBreak.getScriptName());
			Map<?, ?> local = (Map<?, ?>) atBreak.getVariables().get("local");
			assertEquals("1", local.get("a"));

			// evaluate runs on the paused script thread, so it also waits until the script is paused
			DebugExecutor de = dm.getDebugExecutor();
			assertEquals(1, ((Number) de.evaluate("a").getValue()).intValue());
			de.stepOver();
			assertEquals(3, waitForLine(de, 3).getCurrentLine());
			assertEquals(2, ((Number) de.evaluate("b").getValue()).intValue());

			// runs to the end of the script, where it stops once more (break on return)
			de.resume();
			assertEquals(4, waitForLine(de, 4).getCurrentLine());
			assertEquals(21, ((Number) de.evaluate("c").getValue()).intValue());
			de.resume();
			Object c = run.get(10, TimeUnit.SECONDS);
			assertNotNull(c);
			assertEquals(21, ((Number) c).intValue());
			assertTrue(dm.isTerminaled());
		} finally {
			DebugManager.exit(debugId);
			DebugConfig.setDebugEnabled(false);
			pool.shutdownNow();
		}
	}
}
