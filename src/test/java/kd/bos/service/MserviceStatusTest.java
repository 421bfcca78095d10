package kd.bos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.framework.lifecycle.LocalClusterConfig;

/**
 * Health: the indicators of servicehealthindicator.xml, the health value of a status, and the
 * bounded queue of recent statuses.
 */
public class MserviceStatusTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// logging reads its settings from the global configuration
		LocalClusterConfig.load();
	}

	@Test
	public void limitQueueKeepsTheLatest() {
		LimitQueue<String> queue = new LimitQueue<>(2);
		assertNull(queue.getLast());
		queue.offer("a");
		queue.offer("b");
		queue.offer("c");
		assertEquals(2, queue.size());
		assertEquals("c", queue.getLast());
	}

	@Test
	public void indicatorsFromTheResource() {
		ServiceHealthIndicatorDef def = ServiceHealthIndicatorConfig.get().getItems().get(0);
		assertEquals("java.lang:type=Threading", def.getObjectName());
		assertEquals("ThreadCount", def.getAttributeName());
		assertEquals(1000, def.getHighlevelline());
		assertTrue(def.isDeteriorationindicator());
	}

	@Test
	public void healthValue() {
		// one indicator of weight 1 (all of 100) against a line of 1000
		assertEquals(1, MserviceStatusManger.healthIndicators.size());
		MserviceStatus status = new MserviceStatus();
		status.setIndicatorsValue(Arrays.asList((Object) 500D));
		assertEquals(50D, status.getHealthValue(), 1e-9);
		// past 85% of the line the share counts ten times
		status.setIndicatorsValue(Arrays.asList((Object) 900D));
		assertEquals(900D, status.getHealthValue(), 1e-9);
		// not one value per indicator: not known
		status.setIndicatorsValue(Arrays.asList((Object) 1D, 2D));
		assertEquals(-1D, status.getHealthValue(), 1e-9);
		// this node's status, built on first use
		assertEquals(0.1D, MserviceStatusManger.getHealthValue(), 1e-9);
		assertTrue(MserviceStatusManger.canResponse());
	}
}
