/*
 * Checks the service tree that ServiceConfig builds once LocalClusterConfig.load has run: the only
 * root is "parent", which has a single child "child" holding a Child instance. The child's
 * isAllInputFinished follows its parent's started flag, which the test sets and then clears. The
 * load in setUp has to run before any ServiceConfig read.
 */
package kd.bos.framework.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * S1: the services of bos.lifecycle.servicelist become roots and children of their parents; one
 * that cannot be created is left out with all its descendants.
 */
public class ServiceConfigTest {

	/**
	 * Each entry takes the form name=class, optionally followed by a semicolon and the
	 * comma-separated names of its parents. "child" names "parent" and also "unknown", and
	 * "orphan" hangs only from "broken", whose class cannot be loaded.
	 */
	static final String SERVICE_LIST = "parent=" + Parent.class.getName() + "\n"
			+ "child=" + Child.class.getName() + ";parent, unknown\n"
			+ "broken=no.such.ServiceClass\n"
			+ "orphan=" + Child.class.getName() + ";broken\n";

	/**
	 * Do-nothing Service whose isStarted always returns false. The test therefore drives readiness
	 * through the ServiceItem's started field rather than through the service itself.
	 */
	public static class Parent implements Service {
		public String getName() {
			return "parent";
		}

		public boolean isStarted() {
			return false;
		}

		public void start() {
		}

		public void stop() {
		}
	}

	public static class Child extends Parent {
	}

	@BeforeClass
	public static void setUp() throws Exception {
		LocalClusterConfig.load();
	}

	@Test
	public void rootsAndChildren() {
		List<String> roots = new ArrayList<>();
		for (ServiceItem item : ServiceConfig.getServerItems()) {
			roots.add(item.name);
		}
		assertEquals("[parent]", roots.toString());
		// The same items are read a second time, so index 0 here is the "parent" root that the
		// loop above found alone.
		ServiceItem parent = ServiceConfig.getServerItems()[0];
		assertEquals(1, parent.children.size());
		ServiceItem child = parent.children.get(0);
		assertEquals("child", child.name);
		assertTrue(child.instance instanceof Child);
		assertFalse(child.isAllInputFinished());
		// Once the parent counts as started, the child's inputs count as finished. The flag is put
		// back afterwards so that later reads of these items see an unstarted parent again.
		parent.started = true;
		assertTrue(child.isAllInputFinished());
		parent.started = false;
	}
}
