/*
 * Checks in-memory DataSet operations on small fixed tables: projection, filtering, computed
 * fields and sorting, grouped aggregates, nulls in min, inner, outer and hash joins, a join large
 * enough to spill, and union, top and range. Each test runs between ThreadLifeCycleManager.start
 * and end. Each data set is consumed once, by rows, which closes it.
 */
package kd.bos.algo;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.thread.ThreadLifeCycleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The in-JVM DataSet engine, run on a managed thread as bos.checkThreadContext requires.
 */
public class AlgoDataSetTest {

	private static final RowMeta ORDER = new RowMeta(new String[] { "id", "customer", "amount", "qty" },
			new DataType[] { DataType.IntegerType, DataType.StringType, DataType.BigDecimalType, DataType.LongType });
	private static final RowMeta CUSTOMER = new RowMeta(new String[] { "cid", "city" },
			new DataType[] { DataType.StringType, DataType.StringType });

	private Algo algo;

	@Before
	public void setUp() {
		ThreadLifeCycleManager.start();
		algo = Algo.create("algo-test");
	}

	@After
	public void tearDown() {
		ThreadLifeCycleManager.end();
	}

	/**
	 * Order 4 has a null amount and customer c, who has no customer row, so it feeds the null and
	 * unmatched cases below.
	 */
	private DataSet orders() {
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { 1, "a", new BigDecimal("10.50"), 2L });
		rows.add(new Object[] { 2, "b", new BigDecimal("4"), 1L });
		rows.add(new Object[] { 3, "a", new BigDecimal("7.50"), 5L });
		rows.add(new Object[] { 4, "c", null, 3L });
		return algo.createDataSet(rows, ORDER);
	}

	private DataSet customers() {
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { "a", "Paris" });
		rows.add(new Object[] { "b", "Rome" });
		// Customer d has no orders, which gives the right and full joins a row with a null id.
		rows.add(new Object[] { "d", "Oslo" });
		return algo.createDataSet(rows, CUSTOMER);
	}

	/**
	 * Closes the data set after reading, so a data set passed here cannot be iterated again.
	 */
	private static List<String> rows(DataSet ds) {
		List<String> result = new ArrayList<>();
		for (Row row : ds) {
			Object[] values = new Object[row.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.get(i);
			}
			result.add(Arrays.toString(values));
		}
		ds.close();
		return result;
	}

	@Test
	public void selectFilterAddFieldOrderBy() {
		// q10 is qty times ten: 20, 10, 50, 30. The filter drops id 2 on both counts, and sorting
		// q10 descending gives ids 3, 4, 1.
		DataSet ds = orders().select("id", "customer", "qty * 10 as q10", "amount")
				.filter("q10 >= 20 and customer <> 'b'").addField("'n' || customer", "tag").orderBy(new String[] { "q10 desc" });
		assertEquals(Arrays.asList("[3, a, 50, 7.50, na]", "[4, c, 30, null, nc]", "[1, a, 20, 10.50, na]"), rows(ds));
	}

	@Test
	public void groupByAggregates() {
		DataSet ds = orders().groupBy(new String[] { "customer" }).sum("amount").count().avg("qty").max("qty").min("id")
				.finish().orderBy(new String[] { "customer" });
		List<String> rows = rows(ds);
		assertEquals(3, rows.size());
		// For a: amount 10.50 + 7.50 = 18.00, two rows, average qty (2 + 5) / 2 shown with ten
		// decimals, max qty 5, min id 1. c's only amount is null, so its sum is null.
		assertEquals("[a, 18.00, 2, 3.5000000000, 5, 1]", rows.get(0));
		assertEquals("[c, null, 1, 3.0000000000, 3, 4]", rows.get(2));

		// the id of the row with the largest qty per customer
		DataSet top = orders().groupBy(new String[] { "customer" }).maxP("qty", "id", "topId").finish()
				.orderBy(new String[] { "customer" });
		// a's largest qty is 5, on id 3; b and c have one row each.
		assertEquals(Arrays.asList("[a, 3]", "[b, 2]", "[c, 4]"), rows(top));
	}

	/**
	 * min and minP skip null values, whether a null comes first or after the minimum.
	 */
	@Test
	public void minSkipsNulls() {
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { 1, "a", null, 1L });
		rows.add(new Object[] { 2, "a", new BigDecimal("5"), 2L });
		rows.add(new Object[] { 3, "a", null, 3L });
		rows.add(new Object[] { 4, "a", new BigDecimal("7"), 4L });
		DataSet ds = algo.createDataSet(rows, ORDER).groupBy(new String[] { "customer" }).min("amount")
				.minP("amount", "id", "minId").finish();
		// The nulls on ids 1 and 3 are passed over, so the minimum is 5 and minP reports its id,
		// 2.
		assertEquals(Arrays.asList("[a, 5, 2]"), rows(ds));
	}

	@Test
	public void joins() {
		DataSet inner = orders().join(customers()).on("customer", "cid").select(new String[] { "id" }, new String[] { "city" })
				.finish().orderBy(new String[] { "id" });
		// Only a and b match. The inner join drops order 4 and customer d; the full join keeps
		// both, for 3 + 2 = 5 rows.
		assertEquals(Arrays.asList("[1, Paris]", "[2, Rome]", "[3, Paris]"), rows(inner));

		DataSet left = orders().join(customers(), JoinType.LEFT).on("customer", "cid")
				.select(new String[] { "id" }, new String[] { "city" }).finish().orderBy(new String[] { "id" });
		assertEquals(Arrays.asList("[1, Paris]", "[2, Rome]", "[3, Paris]", "[4, null]"), rows(left));

		DataSet right = orders().join(customers(), JoinType.RIGHT).on("customer", "cid")
				.select(new String[] { "id" }, new String[] { "city" }).finish().orderBy(new String[] { "city" });
		assertEquals(Arrays.asList("[null, Oslo]", "[1, Paris]", "[3, Paris]", "[2, Rome]"), rows(right));

		DataSet full = orders().join(customers(), JoinType.FULL).on("customer", "cid")
				.select(new String[] { "id" }, new String[] { "city" }).finish();
		assertEquals(5, rows(full).size());

		HashTable cities = customers().toHashTable("cid");
		DataSet hashed = orders().hashJoin(cities, "customer", new String[] { "city" })
				.selectLeftFields(new String[] { "id", "customer" }).finish()
				.orderBy(new String[] { "id" });
		List<String> hashedRows = rows(hashed);
		// Order 4's key c is not in the hash table, so it is absent from the result.
		assertEquals(3, hashedRows.size());
		assertEquals("[1, a, Paris]", hashedRows.get(0));
	}

	/**
	 * A build side larger than the joiner's memory spills partitions to disk and still joins every
	 * row once.
	 */
	@Test
	public void joinSpillsToDisk() {
		// Right keys are i mod 100000, so each left key below 100000 meets three right rows and
		// the rest meet none: 3 × 100000 = n joined rows.
		int n = 300000;
		List<Object[]> left = new ArrayList<>(n);
		List<Object[]> right = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			left.add(new Object[] { i, "L" + i });
			right.add(new Object[] { String.valueOf(i % 100000), "right-side-value-" + i });
		}
		RowMeta leftMeta = new RowMeta(new String[] { "k", "lv" }, new DataType[] { DataType.IntegerType, DataType.StringType });
		RowMeta rightMeta = new RowMeta(new String[] { "rk", "rv" }, new DataType[] { DataType.StringType, DataType.StringType });
		// The int key is cast to string so it can be compared with the string right key.
		DataSet joined = algo.createDataSet(left, leftMeta).select("cast(k as string) as ks", "lv")
				.join(algo.createDataSet(right, rightMeta)).on("ks", "rk").select(new String[] { "ks" }, new String[] { "rv" })
				.finish();
		int count = 0;
		for (Row row : joined) {
			// substring(17) strips the right-side-value- prefix, leaving i, whose remainder must
			// equal the join key.
			assertEquals(row.getString(0), String.valueOf(Integer.parseInt(row.getString(1).substring(17)) % 100000));
			count++;
		}
		assertEquals(n, count);
	}

	@Test
	public void unionTopRangePrint() {
		DataSet union = orders().select("id").union(orders().select("id"));
		// union keeps duplicates, giving 4 + 4 rows; range(1, 2) starts at the second row.
		assertEquals(8, rows(union).size());
		assertEquals(Arrays.asList("[1]", "[2]"), rows(orders().select("id").top(2)));
		assertEquals(Arrays.asList("[2]", "[3]"), rows(orders().select("id").range(1, 2)));
		orders().print(true);
	}
}
