/*
 * Drives the script debugger. A script runs on a single pool thread through
 * DebugManager.runAtDebugMainThread, while the test thread waits for that run's manager, sets a
 * breakpoint and calls startupThenGet to get the first stop. Stepping, watches, evaluate, resume
 * and stop go through the manager's DebugExecutor, and the script's result or failure comes back
 * through the Future. Debugging is enabled on entry and disabled in finally, and DebugManager.exit
 * releases each debugId.
 */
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

	/**
	 * Line by line a is 1, b is 2, c is 20, then c becomes 21.
	 */
	private static final String script = "var a = 1;\nvar b = a + 1;\nvar c = b * 10;\nc = c + a;";

	/**
	 * Polls every 20 ms for up to 10 seconds until the stop is on the given line. If the line is
	 * never reached it returns the last result, so the caller's assertion shows the line actually
	 * reached.
	 */
	private static DebugResult waitForLine(DebugExecutor de, int line) throws InterruptedException {
		DebugResult result = de.getAtBreakPoint(false);
		long deadline = System.currentTimeMillis() + 10000;
		while (result.getCurrentLine() != line && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			result = de.getAtBreakPoint(false);
		}
		return result;
	}

	// sq on lines 1-4, items on line 6, the loop on lines 7-9, the log on line 10
	private static final String loop = "function sq(x) {\n  var y = x * x;\n  return y;\n}\nvar total = 0;\n"
			+ "var items = [2, 3, 4];\nfor (var i = 0; i < items.length; i++) {\n  total += sq(items[i]);\n}\n"
			+ "console.log(total);\nvar done = total;";

	/**
	 * Reads the value of an evaluated expression as an int.
	 */
	private static int num(DebugExecutor de, String expression) {
		return ((Number) de.evaluate(expression).getValue()).intValue();
	}

	// each step answers the line the script stops at next; each run ends with a stop at a
	// breakpoint, which aborts the script
	@Test(timeout = 120000)
	public void sameSessionFinishesTwentyRunsInARow() throws Exception {
		DebugConfig.setDebugEnabled(true);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			for (int i = 0; i < 20; i++) {
				// Each of the 20 runs gets a new debugId and calls exit in its finally block.
				String debugId = "debug-" + UUID.randomUUID();
				try {
					Future<Object> run = pool.submit(() -> DebugManager.runAtDebugMainThread(debugId, () -> {
						ScriptExecutor se = ScriptExecutor.create();
						se.begin();
						try {
							se.exec(new SimpleScriptInfo("loop.js", loop, true));
							return se.getContext().get("done");
						} finally {
							se.end();
						}
					}, () -> "run loop.js"));
					DebugManager dm = DebugManager.waitForDebugManager(debugId);
					dm.setBreakPoint("loop.js", 6);
					assertEquals(6, dm.startupThenGet().getCurrentLine());
					DebugExecutor de = dm.getDebugExecutor();
					assertEquals(7, de.stepOver().getCurrentLine());
					assertEquals(8, de.stepOver().getCurrentLine());
					assertEquals(1, de.stepInto().getCurrentLine());
					// In the first pass x is 2, so x + 1 watches as 3.
					de.addWatch("x + 1");
					assertEquals("3", String.valueOf(de.getWatches().getWatches().get("x + 1")));
					assertEquals(8, de.runToLine(8).getCurrentLine());
					assertEquals(1, num(de, "i"));
					// the run to line is undone: the step stops in the same pass (return of sq)
					assertEquals(3, de.stepOver().getCurrentLine());
					assertEquals(1, num(de, "i"));
					de.addBreakPoint(new int[] { 10 });
					// evaluate waits for the next stop: break on return in the last pass, then line 10
					de.resume();
					// In the last pass x is 4, so y is 16.
					assertEquals(16, num(de, "y"));
					de.resume();
					// total is 4 + 9 + 16 = 29.
					assertEquals(29, num(de, "total"));
					assertEquals(10, de.getAtBreakPoint(false).getCurrentLine());
					// stop aborts the script, so the Future fails with ExecutionException instead
					// of returning done.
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
		String debugId = "debug-" + UUID.randomUUID();
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			// Returns c from the script context once the script has run to the end.
			Future<Object> run = pool.submit(() -> DebugManager.runAtDebugMainThread(debugId, () -> {
				ScriptExecutor se = ScriptExecutor.create();
				se.begin();
				try {
					se.exec(new SimpleScriptInfo("debug.js", script, true));
					return se.getContext().get("c");
				} finally {
					se.end();
				}
			}, () -> "run debug.js"));

			DebugManager dm = DebugManager.waitForDebugManager(debugId);
			dm.setBreakPoint("debug.js", 2);
			DebugResult atBreak = dm.startupThenGet();
			assertEquals(2, atBreak.getCurrentLine());
			assertEquals("debug.js", atBreak.getScriptName());
			assertEquals(Boolean.TRUE, atBreak.toMap().get("success"));
			Map<?, ?> local = (Map<?, ?>) atBreak.getVariables().get("local");
			// Local variables are reported as strings, so a shows as "1".
			assertEquals("1", local.get("a"));

			// evaluate runs on the paused script thread, so it also waits until the script is paused
			DebugExecutor de = dm.getDebugExecutor();
			assertEquals(1, ((Number) de.evaluate("a").getValue()).intValue());
			assertEquals(3, de.stepOver().getCurrentLine());
			assertEquals(2, ((Number) de.evaluate("b").getValue()).intValue());

			// runs to the end of the script, where it stops once more (break on return)
			de.resume();
			assertEquals(4, waitForLine(de, 4).getCurrentLine());
			// c is 2 * 10 + 1 = 21.
			assertEquals(21, ((Number) de.evaluate("c").getValue()).intValue());
			de.resume();
			// The second resume lets the script finish, so the Future returns c.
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

	@Test
	public void mapOfFailedResultReportsNoSuccess() {
		// A result with only its debugId set reports success as false.
		DebugResult failed = new DebugResult();
		failed.setDebugId("debug-failed");
		assertEquals(Boolean.FALSE, failed.toMap().get("success"));
	}

	// the second run's manager replaces the first under the same debugId and shares its main thread
	@Test(timeout = 60000)
	public void sameDebugIdRunsTwice() throws Exception {
		DebugConfig.setDebugEnabled(true);
		String debugId = "debug-" + UUID.randomUUID();
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			DebugManager previous = null;
			for (int i = 0; i < 2; i++) {
				Future<Object> run = pool.submit(() -> DebugManager.runAtDebugMainThread(debugId, () -> {
					ScriptExecutor se = ScriptExecutor.create();
					se.begin();
					try {
						se.exec(new SimpleScriptInfo("debug.js", script, true));
						return se.getContext().get("c");
					} finally {
						se.end();
					}
				}, () -> "run debug.js"));
				DebugManager dm = DebugManager.waitForDebugManager(debugId);
				// waitForDebugManager can still return the first run's manager until the second
				// run registers its own, so the loop polls every 20 ms until a different manager
				// appears.
				while (dm == previous) {
					Thread.sleep(20);
					dm = DebugManager.waitForDebugManager(debugId);
				}
				previous = dm;
				dm.setBreakPoint("debug.js", 3);
				assertEquals(3, dm.startupThenGet().getCurrentLine());
				DebugExecutor de = dm.getDebugExecutor();
				de.resume();
				assertEquals(4, waitForLine(de, 4).getCurrentLine());
				de.resume();
				assertEquals(21, ((Number) run.get(10, TimeUnit.SECONDS)).intValue());
			}
		} finally {
			// One exit call after both runs, since they share the same debugId.
			DebugManager.exit(debugId);
			DebugConfig.setDebugEnabled(false);
			pool.shutdownNow();
		}
	}
}
