/*
 * Compiles expression text against a fixed four-column row meta and runs it on one row, checking
 * both the value and its Java type. The row holds a=2, name="abc", amount=1.50 and note=null.
 * Every case goes through eval: CalcCompiler.compile resolves names against META, then execute
 * evaluates on ROW. The cases cover literal suffixes, precedence, numeric widening, casts, case
 * expressions, like and in, null handling, formula functions, and the errors for bad syntax and
 * unknown columns.
 */
package kd.bos.algo.sql.tree.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;

import org.junit.Test;

/**
 * Expression rules of the DataSet engine: text through the grammar, resolved against a row meta,
 * compiled and run on one row.
 */
public class ExprRulesTest {
	private static final RowMeta META = new RowMeta(new String[] { "a", "name", "amount", "note" },
			new DataType[] { DataType.IntegerType, DataType.StringType, DataType.BigDecimalType, DataType.StringType });
	/**
	 * note is null, and the null, like and formula cases below depend on that.
	 */
	private static final Row ROW = RowFactory.createRow(META, new Object[] { 2, "abc", new BigDecimal("1.50"), null });

	private static Object eval(String expr) {
		// execute gets null as its second argument; every expression here needs only the row.
		return CalcCompiler.compile(META, expr).execute(ROW, null);
	}

	@Test
	public void literalsAndArithmetic() {
		assertEquals(7, eval("1 + 2 * 3"));
		assertEquals(9, eval("(1 + 2) * 3"));
		assertEquals(-2, eval("-a"));
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so the literal comes back as a Long
		// without any suffix.
		assertEquals(3000000000L, eval("3000000000"));
		assertEquals(5L, eval("5L"));
		assertEquals(1.5d, eval("1.5D"));
		// BigDecimal plus Integer stays BigDecimal at the decimal's scale: 1.50 + 2 = 3.50, and
		// BigDecimal.equals compares scale as well as value.
		assertEquals(new BigDecimal("3.50"), eval("amount + a"));
		assertEquals(1, eval("7 % 3"));
		assertEquals("abc-x", eval("name || '-x'"));
	}

	/**
	 * An Integer or Long meeting a fraction gives the wider type, keeping the fraction.
	 */
	@Test
	public void mixedArithmeticKeepsTheFraction() {
		assertEquals(3.5d, eval("a + 1.5D"));
		assertEquals(0.5d, eval("a - 1.5D"));
		assertEquals(-0.5d, eval("1.5D - 2L"));
		assertEquals(0.8d, eval("a / 2.5D"));
		assertEquals(0.8d, eval("2L / 2.5D"));
		// 2 / 1.50 gives a BigDecimal with ten fraction digits, 1.3333333333.
		assertEquals(new BigDecimal("1.3333333333"), eval("a / amount"));
	}

	@Test
	public void casts() {
		assertEquals(12, eval("cast('12' as integer)"));
		assertEquals("2", eval("cast(a as string)"));
		assertEquals(2L, eval("CAST(a AS long)"));
		// compareTo ignores scale, so 1.50 and 1.5 compare equal whatever scale the cast produces.
		assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) eval("cast(amount as decimal(10,2))")));
		try {
			eval("cast(a as money)");
			fail();
		} catch (AlgoException e) {
			// The error for an unknown type name quotes that name.
			assertTrue(e.getMessage(), e.getMessage().contains("money"));
		}
	}

	@Test
	public void caseWhen() {
		assertEquals("big", eval("case when a > 1 then 'big' else 'small' end"));
		assertEquals("small", eval("case when a > 5 then 'big' else 'small' end"));
		assertEquals("two", eval("case a when 1 then 'one' when 2 then 'two' end"));
		// A simple case with no matching branch and no else yields null.
		assertEquals(null, eval("case a when 1 then 'one' end"));
	}

	@Test
	public void likeAndIn() {
		assertEquals(true, eval("name like 'ab%'"));
		assertEquals(true, eval("name like '%b%'"));
		// The expected result is false, so in this engine an underscore does not stand for any
		// single character as % stands for any run.
		assertEquals(false, eval("name like 'a_c'"));
		// note is null, so even the pattern '%' gives false.
		assertEquals(false, eval("note like '%'"));
		assertEquals(false, eval("name like 'b%'"));
		assertEquals(true, eval("name NOT LIKE 'b%'"));
		assertEquals(true, eval("a in (1, 2)"));
		assertEquals(true, eval("a IN (2L, 3L)"));
		assertEquals(false, eval("a not in (1, 2)"));
		// AND binds tighter than OR: name in (...) AND a = 2 is already true, so a = 9 cannot
		// change the result.
		assertEquals(true, eval("name in ('x', 'abc') AND a = 2 OR a = 9"));
	}

	@Test
	public void containsFunction() {
		assertEquals(true, eval("contains(name, 'bc')"));
		assertEquals(false, eval("contains(name, 'x')"));
	}

	@Test
	public void nulls() {
		assertEquals(true, eval("note is null"));
		assertEquals(false, eval("note is not null"));
		assertEquals(true, eval("name IS NOT NULL"));
		// Comparing with a null operand gives false, not null.
		assertEquals(false, eval("note = 'x'"));
		assertEquals(false, eval("note > 'x'"));
		// A null operand in addition leaves the other operand: 2 + null gives 2.
		assertEquals(2, eval("a + null"));
	}

	@Test
	public void formulaFunctions() {
		assertEquals(3, eval("len(name)"));
		assertEquals("ab", eval("left(name, 2)"));
		// substr counts from 1, so position 2 of "abc" starts at b.
		assertEquals("bc", eval("substr(name, 2)"));
		// right on a null string gives null.
		assertEquals(null, eval("right(note, 1)"));
	}

	@Test
	public void errors() {
		try {
			eval("a +* 2");
			fail();
		} catch (AlgoException e) {
			// A syntax error quotes the whole expression text in its message.
			assertTrue(e.getMessage(), e.getMessage().contains("a +* 2"));
		}
		try {
			eval("nosuch + 1");
			fail();
		} catch (AlgoException e) {
			// An unresolved column name is quoted in the message.
			assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
		}
	}
}
