/*
 * Runs one round trip per store type. The type is set as a system property, and three rows are
 * cached in pages of two. They are read back by cache id with their nulls intact, and after close
 * a further lookup must throw AlgoException. The storage properties are set before each test and
 * all cleared after it; the local store writes into a per-test temporary folder.
 */
package kd.bos.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.thread.ThreadLifeCycleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A DataSet cached on Redis and on local storage, read back by id, then deleted by close.
 */
public class DataSetCacheTest {
	private static final RowMeta META = new RowMeta(new String[] { "id", "name", "amount" },
			new DataType[] { DataType.IntegerType, DataType.StringType, DataType.BigDecimalType });

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		ThreadLifeCycleManager.start();
		// The redis test uses the server at this address.
		System.setProperty("algo.storage.redis.url", "redis:127.0.0.1:6379");
		System.setProperty("algo.storage.local.path", folder.getRoot().getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty("algo.storage.datasetcache.type");
		System.clearProperty("algo.storage.redis.url");
		System.clearProperty("algo.storage.local.path");
		ThreadLifeCycleManager.end();
	}

	@Test
	public void redis() {
		cacheAndRead("redis");
	}

	@Test
	public void local() {
		cacheAndRead("local");
	}

	private void cacheAndRead(String type) {
		System.setProperty("algo.storage.datasetcache.type", type);
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { 1, "x", new BigDecimal("1.25") });
		rows.add(new Object[] { 2, null, null });
		rows.add(new Object[] { 3, "z", new BigDecimal("-3") });
		DataSet ds = Algo.create("algo-cache-test").createDataSet(rows, META);
		CacheHint hint = new CacheHint();
		// A page size of 2 splits the three rows into pages of two and one, so the reads below
		// cross a page boundary.
		hint.setPageSize(2);
		String id = ds.cache(hint).getCacheId();

		CachedDataSet cached = Algo.getCacheDataSet(id);
		assertEquals(3, cached.getRowCount());
		assertEquals("name", cached.getRowMeta().getField(1).getName());
		List<String> read = new ArrayList<>();
		for (Iterator<Row> it = cached.iterator(0, 3); it.hasNext();) {
			Row row = it.next();
			read.add(row.get(0) + "," + row.get("name") + "," + row.getBigDecimal(2));
		}
		assertEquals(Arrays.asList("1,x,1.25", "2,null,null", "3,z,-3"), read);
		assertEquals(1, cached.getList(2, 1).size());
		cached.close();
		// A lookup after close is expected to throw AlgoException; returning normally fails the
		// test.
		try {
			Algo.getCacheDataSet(id);
			fail("closed cache still readable");
		} catch (AlgoException e) {
			// deleted
		}
	}
}
