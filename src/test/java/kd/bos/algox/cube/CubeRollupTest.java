/*
 * Runs the same small sales data through a cube and through a rollup and checks the cells each
 * produces. The facts have four rows over regions sh and hz, both children of the tree root east,
 * and products p1 and p2. Amounts are summed per cell, so sh/p1 is 10 + 1 = 11 and east/p1 is 11 +
 * 5 = 16. The cube tests build dimensions by hand with DimensionBuilder and run CubeEngine; the
 * rollup tests load dimensions from data sets and run RollupEngine.
 */
package kd.bos.algox.cube;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.cube.a.AMeasureMeta;
import kd.bos.algox.rollup.RollupEngine;
import kd.bos.algox.rollup.RollupQuery;
import kd.bos.algox.rollup.RollupResult;
import kd.bos.algox.rollup.RollupRow;
import kd.bos.thread.ThreadLifeCycleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A small cube (region tree x product) through CubeEngine, and the same facts as subtotals
 * through RollupEngine.
 */
public class CubeRollupTest {
	private static final RowMeta FACT = new RowMeta(new String[] { "region", "product", "amount" },
			new DataType[] { DataType.StringType, DataType.StringType, DataType.IntegerType });
	private static final RowMeta REGION = new RowMeta(new String[] { "id", "parent", "name" },
			new DataType[] { DataType.StringType, DataType.StringType, DataType.StringType });
	private static final RowMeta PRODUCT = new RowMeta(new String[] { "id", "name" },
			new DataType[] { DataType.StringType, DataType.StringType });

	/**
	 * Created anew for each test and used only to build data sets.
	 */
	private Algo algo;

	@Before
	public void setUp() {
		ThreadLifeCycleManager.start();
		algo = Algo.create("algo-cube-test");
	}

	@After
	public void tearDown() {
		ThreadLifeCycleManager.end();
	}

	private DataSet facts() {
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { "sh", "p1", 10 });
		rows.add(new Object[] { "hz", "p1", 5 });
		rows.add(new Object[] { "sh", "p2", 7 });
		rows.add(new Object[] { "sh", "p1", 1 });
		// Two rows share sh/p1, so that cell sums to 11.
		return algo.createDataSet(rows, FACT);
	}

	private DataSet regions() {
		// east has a null parent, which makes it the root; sh and hz hang under it.
		return algo.createDataSet(Arrays.asList(new Object[] { "east", null, "East" },
				new Object[] { "sh", "east", "Shanghai" }, new Object[] { "hz", "east", "Hangzhou" }), REGION);
	}

	private DataSet products() {
		return algo.createDataSet(Arrays.asList(new Object[] { "p1", "Pen" }, new Object[] { "p2", "Ink" }), PRODUCT);
	}

	@Test
	public void cube() {
		DimensionBuilder region = CubeFactory.createTreeDimensionBuilder("region", "id", "parent",
				new String[] { "name" }, 0);
		region.add("east", null, new Object[] { "East" });
		region.add("sh", "east", new Object[] { "Shanghai" });
		region.add("hz", "east", new Object[] { "Hangzhou" });
		DimensionBuilder product = CubeFactory.createPlainDimensionBuilder("product", "id", new String[] { "name" }, 0);
		product.add("p1", null, new Object[] { "Pen" });
		product.add("p2", null, new Object[] { "Ink" });
		Cube cube = CubeFactory.createCube(
				new DimUsage[] { CubeFactory.createDimUsage("region", "region", true, false),
						CubeFactory.createDimUsage("product", "product", false, false) },
				new MeasureMeta[] { new AMeasureMeta("amount", "sum", "amount") },
				new Dimension[] { region.build(), product.build() });
		CubeSet set = CubeFactory.createCubeEngine().execute(cube, facts());
		List<String> rows = new ArrayList<>();
		for (CubeRow row : set) {
			Member[] members = row.getMembers();
			// A total member prints as * instead of its id, and none of the expected rows shows
			// one.
			rows.add((members[0].isTotal() ? "*" : members[0].getId()) + "/" + members[1].getId() + "="
					+ row.getValues()[0]);
		}
		// east rolls up its children; members sort by their name attribute
		assertEquals(Arrays.asList("east/p2=7", "east/p1=16", "hz/p1=5", "sh/p2=7", "sh/p1=11"), rows);
		// The five rows are two for east, two for sh and one for hz, which sold only p1.
		assertEquals(5, set.getRowCount());
	}

	/**
	 * A region without facts is skipped: iterating past it must neither loop forever nor stop early.
	 */
	@Test(timeout = 30000)
	public void cubeSkipsMembersWithoutData() {
		DimensionBuilder region = CubeFactory.createTreeDimensionBuilder("region", "id", "parent",
				new String[] { "name" }, 0);
		region.add("east", null, new Object[] { "East" });
		region.add("sh", "east", new Object[] { "Shanghai" });
		// west is a second root with no facts at all.
		region.add("west", null, new Object[] { "West" });
		DimensionBuilder product = CubeFactory.createPlainDimensionBuilder("product", "id", new String[] { "name" }, 0);
		product.add("p1", null, new Object[] { "Pen" });
		product.add("p2", null, new Object[] { "Ink" });
		Cube cube = CubeFactory.createCube(
				new DimUsage[] { CubeFactory.createDimUsage("region", "region", false, false),
						CubeFactory.createDimUsage("product", "product", false, false) },
				new MeasureMeta[] { new AMeasureMeta("amount", "sum", "amount") },
				new Dimension[] { region.build(), product.build() });
		List<Object[]> facts = new ArrayList<>();
		facts.add(new Object[] { "sh", "p1", 10 });
		ThreadLifeCycleManager.start(); // the timeout runs this method on a thread of its own
		try {
			CubeSet set = CubeFactory.createCubeEngine().execute(cube, algo.createDataSet(facts, FACT));
			// With one fact row, two rows remain; west and p2, which have no facts, add none.
			assertEquals(2, set.getRowCount());
		} finally {
			ThreadLifeCycleManager.end();
		}
	}

	@Test
	public void rollup() {
		RollupQuery query = new RollupQuery();
		query.addTreeDimensionByDataSet("region", regions(), "id", "parent", new String[] { "name" });
		query.addPlainDimensionByDataSet("product", products(), "id", new String[] { "name" });
		query.addDimGroup("region", "region", true, "Total");
		query.addDimGroup("product", "product", false, null);
		query.addAgg("amount", "amount", "sum");
		RollupResult result = RollupEngine.execute(facts(), query);
		List<String> rows = new ArrayList<>();
		for (RollupRow row : result) {
			// A + prefix marks rows the result reports as aggregate rows, and none of the expected
			// rows carries it.
			StringBuilder sb = new StringBuilder(row.isAggregateRow() ? "+" : "");
			for (int i = 0; i < result.getColumnCount(); i++) {
				sb.append(row.get(i)).append(' ');
			}
			// trim drops the space left after the last column.
			rows.add(sb.toString().trim());
		}
		// The rows show the name attribute, not the id: East rolls up Hangzhou and Shanghai, so
		// East Pen is 5 + 11 = 16.
		assertEquals(Arrays.asList("East Pen 16", "East Ink 7", "Hangzhou Pen 5", "Shanghai Pen 11", "Shanghai Ink 7"),
				rows);
	}

	/**
	 * Columns follow the groups, whatever order the dimensions were added in; an ungrouped dimension adds none.
	 */
	@Test
	public void rollupFollowsTheGroupOrder() {
		RollupQuery query = new RollupQuery();
		query.addTreeDimensionByDataSet("region", regions(), "id", "parent", new String[] { "name" });
		// The product attribute here is its id, which is why the rows read p1 and p2.
		query.addPlainDimensionByDataSet("product", products(), "id", new String[] { "id" });
		// Only product is grouped, so region adds no column and each product sums over every
		// region: p1 = 10 + 5 + 1 = 16 and p2 = 7.
		query.addDimGroup("product", "product", false, null);
		query.addAgg("amount", "amount", "sum");
		List<String> rows = new ArrayList<>();
		for (RollupRow row : RollupEngine.execute(facts(), query)) {
			rows.add(row.get(0) + " " + row.get(1));
		}
		assertEquals(Arrays.asList("p1 16", "p2 7"), rows);
	}
}
