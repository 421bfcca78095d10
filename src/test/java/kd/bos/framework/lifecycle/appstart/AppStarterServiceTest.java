/*
 * Starts AppStarterService with System.out redirected into a buffer, then waits up to 10 s for the
 * demo starter's message to appear. A second test checks that PreHeatService reports itself
 * started after start. The cluster config is loaded once, before either test runs.
 */
package kd.bos.framework.lifecycle.appstart;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.framework.lifecycle.PreHeatService;

/**
 * F4: AppStarterService runs the starters of appstarter.properties; PreHeatService runs its list.
 */
public class AppStarterServiceTest {

	@BeforeClass
	public static void setUp() throws Exception {
		LocalClusterConfig.load();
	}

	@Test
	public void runsConfiguredStarters() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush makes text printed by other threads reach the buffer while the loop below is
		// polling it.
		System.setOut(new PrintStream(captured, true));
		AppStarterService service = new AppStarterService();
		try {
			service.start();
			long end = System.currentTimeMillis() + 10000;
			// The starter may print after start returns, so the buffer is checked every 100 ms
			// until the text shows up or 10 s pass. Running out of time does not fail the test by
			// itself; the assertions below do.
			while (!captured.toString().contains("start some application") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
		} finally {
			// Restored in finally so that a failure cannot leave System.out writing into the
			// buffer for later tests.
			System.setOut(out);
		}
		assertTrue(service.isStarted());
		assertTrue(captured.toString().contains("start some application just run in demo app"));
	}

	@Test
	public void preheatStarts() {
		PreHeatService service = new PreHeatService();
		service.start();
		assertTrue(service.isStarted());
	}
}
