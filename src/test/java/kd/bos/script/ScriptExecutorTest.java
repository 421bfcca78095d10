/*
 * Runs scripts through ScriptExecutor with Java objects exported into them. Each test creates an
 * executor and calls begin before exec, and calls end in a finally block. When init is used, its
 * callback receives the context to set named objects and require annotated classes. Further tests
 * check that a Java class can be looked up but not constructed, that limits set on the context
 * stop endless loops, and that validate reports syntax errors.
 */
package kd.bos.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.script.exception.ScriptCPUAbuseException;
import kd.bos.script.exception.ScriptTimeoutException;
import kd.bos.script.jsengine.KContext;

import org.junit.Test;

public class ScriptExecutorTest {

	/**
	 * Exported under the name Calculator with an empty namespace, which is the name the script
	 * uses in new Calculator().
	 */
	@KSObject(name = "Calculator", namespace = "")
	public static class Calculator {
		private int total;

		@KSMethod
		public int add(int a, int b) {
			// total adds up the results of all add calls on the same instance.
			total += a + b;
			return a + b;
		}

		@KSMethod
		public int getTotal() {
			return total;
		}

		@KSMethod
		public String join(String... parts) {
			return String.join(",", parts);
		}
	}

	/**
	 * Walks the cause chain and returns the first throwable of the given type, or null. The tests
	 * assert on a cause because exec throws a RuntimeException whose cause chain carries the
	 * script exception.
	 */
	private static Throwable findCause(Throwable e, Class<? extends Throwable> type) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (type.isInstance(t)) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void runsScriptWithExportedJavaObject() {
		Calculator calc = new Calculator();
		ScriptExecutor se = ScriptExecutor.create();
		se.init(ctx -> {
			ctx.set("calc", calc);
			// Requiring the class by name lets the script create its own Calculator instances.
			ctx.require(Calculator.class.getName());
		});
		se.begin();
		try {
			// own.add(1, 1) leaves own's total at 2. calc.add(2, 3) gives 5, and 5 * 2 + 2 = 12.
			// calc's total is 5 because own is a separate instance.
			Object ret = se.exec("var own = new Calculator(); own.add(1, 1);", "calc.add(2, 3) * 2 + own.getTotal()");
			assertEquals(12, ((Number) ret).intValue());
			assertEquals(5, calc.getTotal());
		} finally {
			se.end();
		}
	}

	@Test
	public void callsVarargsMethodWithoutArguments() {
		Calculator calc = new Calculator();
		ScriptExecutor se = ScriptExecutor.create();
		se.init(ctx -> ctx.set("calc", calc));
		se.begin();
		try {
			// join() with no arguments gives an empty string, so the result starts with "|".
			assertEquals("|a,b", se.exec("calc.join() + '|' + calc.join('a', 'b')"));
		} finally {
			se.end();
		}
	}

	@Test
	public void scriptChangesJavaListsThroughIterators() {
		List<String> list = new ArrayList<>(Arrays.asList("a"));
		LinkedList<String> linked = new LinkedList<>(Arrays.asList("x"));
		ScriptExecutor se = ScriptExecutor.create();
		se.init(ctx -> {
			ctx.set("list", list);
			ctx.set("linked", linked);
			ctx.set("it", Arrays.asList("p", "q").iterator());
		});
		se.begin();
		try {
			Object ret = se.exec("function join(i) { var s = ''; while (i.hasNext()) s += i.next(); return s; }",
					"list.add('b'); linked.add(0, 'w'); join(list.iterator()) + join(linked.iterator()) + join(it)");
			assertEquals("abwxpq", ret);
			assertEquals(Arrays.asList("a", "b"), list);
			assertEquals(Arrays.asList("w", "x"), linked);
		} finally {
			se.end();
		}
	}

	@Test
	public void stopsScriptPastTimeoutOrInstructionCap() {
		ScriptExecutor se = ScriptExecutor.create();
		se.begin();
		try {
			KContext context = (KContext) se.getContext();
			// Limits are set on the context between runs. The first setting must end the empty
			// loop with a timeout, the second the counting loop with the instruction cap.
			context.setLimit(300, 300, 0, 1000);
			try {
				se.exec("while (true) {}");
				fail("timeout expected");
			} catch (RuntimeException e) {
				assertNotNull(findCause(e, ScriptTimeoutException.class));
			}
			context.setLimit(0, 0, 50000, 1000);
			try {
				se.exec("var i = 0; while (true) { i++; }");
				fail("instruction cap expected");
			} catch (RuntimeException e) {
				assertNotNull(findCause(e, ScriptCPUAbuseException.class));
			}
		} finally {
			se.end();
		}
	}

	@Test
	public void shutterHidesSensitiveClasses() {
		ScriptExecutor se = ScriptExecutor.create();
		se.begin();
		try {
			// ArrayList shows up as a constructor, but File shows up only as an object. Trying to
			// construct File must fail with an error that names the class.
			assertEquals("function", se.exec("typeof java.util.ArrayList"));
			assertEquals("object", se.exec("typeof java.io.File"));
			try {
				se.exec("new java.io.File('/tmp').exists()");
				fail("hidden class must not be constructible");
			} catch (RuntimeException e) {
				assertTrue(String.valueOf(e.getMessage()).contains("java.io.File"));
			}
		} finally {
			se.end();
		}
	}

	@Test
	public void validateReportsSyntaxError() {
		ScriptExecutor se = ScriptExecutor.create();
		se.begin();
		try {
			// The syntax error is on the first line. The second call shows that a valid script
			// passes.
			ScriptValidateResult bad = se.validate("var a = ;\nvar b = 1;");
			assertFalse(bad.isValid());
			assertNotNull(bad.getMessage());
			assertTrue(se.validate("var a = 1;").isValid());
		} finally {
			se.end();
		}
	}
}
