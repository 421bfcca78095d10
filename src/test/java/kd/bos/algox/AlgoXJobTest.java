/*
 * Runs AlgoX jobs end to end on a local Flink mini cluster and reads their results back. settings
 * picks three free ports and publishes them, with a cache server address, as system properties
 * before any test opens a session. Each test then builds a job graph on a JobSession, attaches
 * outputs, commits with a 60-second bound, and reads rows by output id through the session or the
 * data set cache. ThreadLifeCycleManager start and end bracket every test, and the last test
 * checks that the web, blob and metrics endpoints answer on the published ports.
 */
package kd.bos.algox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.cluster.ClusterConfigKeys;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * AlgoX jobs (map, filter, groupBy, join; orderBy, top, cache output) committed to the Flink
 * mini cluster of FlinkClusterFactory, which listens on the ports of the settings; results are read
 * back from the data channel and the data set cache.
 */
public class AlgoXJobTest {

    private static final RowMeta ORDER = new RowMeta(new Field[] { new Field("id", DataType.IntegerType),
            new Field("customer", DataType.StringType), new Field("amount", DataType.BigDecimalType) });
    private static final RowMeta CUSTOMER = new RowMeta(new Field[] { new Field("code", DataType.StringType),
            new Field("name", DataType.StringType) });

    private static final String[] PORT_KEYS = { ClusterConfigKeys.KEY_MASTERWEBPORT, ClusterConfigKeys.KEY_MASTERBLOBPORT,
            ClusterConfigKeys.KEY_METRICSPORT };
    /**
     * Filled by settings in the order of PORT_KEYS, so ports[0] is the master web port that the
     * REST check calls.
     */
    private static int[] ports = new int[PORT_KEYS.length];

    @BeforeClass
    public static void settings() throws Exception {
        for (int i = 0; i < PORT_KEYS.length; i++) {
            // Binding port 0 lets the operating system pick a free port; the socket is closed
            // right away, leaving the port free for the cluster.
            try (ServerSocket socket = new ServerSocket(0)) {
                ports[i] = socket.getLocalPort();
            }
            // Set in @BeforeClass so the values are in place before any test creates a session.
            System.setProperty(PORT_KEYS[i], String.valueOf(ports[i]));
        }
        System.setProperty("redis.serversForCache", "redis:127.0.0.1:6379");
    }

    @AfterClass
    public static void clearSettings() {
        for (String key : PORT_KEYS) {
            System.clearProperty(key);
        }
        // Cleared so later test classes in the same JVM do not see these values.
        System.clearProperty("redis.serversForCache");
    }

    @Before
    public void enter() {
        // Each test runs inside a thread life cycle, opened here and closed in exit.
        ThreadLifeCycleManager.start();
    }

    @After
    public void exit() {
        ThreadLifeCycleManager.end();
    }

    @Test
    public void mapFilterGroupByJoinOnFlink() {
        List<Object[]> orders = new ArrayList<>();
        orders.add(new Object[] { 1, "c1", 10 });
        orders.add(new Object[] { 2, "c1", 5 });
        orders.add(new Object[] { 3, "c2", 7 });
        orders.add(new Object[] { 4, "c2", 1 });
        orders.add(new Object[] { 5, "c3", 2 });
        List<Object[]> customers = new ArrayList<>();
        customers.add(new Object[] { "c1", "Ann" });
        customers.add(new Object[] { "c2", "Bob" });

        JobSession session = AlgoX.createSession("algoxtest");
        // Amounts are doubled (10, 5, 7, 1, 2 become 20, 10, 14, 2, 4), rows with amount 2 or less
        // are dropped (order 4), and the rest are summed per customer: c1 30, c2 14, c3 4.
        DataSetX totals = session.fromInput(new CollectionInput(ORDER, orders))
                .map(new DoubleAmount())
                .filter("amount > 2")
                .groupBy("customer").sum("amount", "total");
        // The join on code = customer drops c3, which has no customer row, and keeps only name and
        // total.
        DataSetX result = session.fromInput(new CollectionInput(CUSTOMER, customers))
                .join(totals).on("code", "customer").select("name", "total");
        DataSetOutput output = new DataSetOutput(result.getRowMeta());
        result.output(output);
        // Outputs are read only after commit returns; it waits at most 60 seconds for the job.
        session.commit(60, TimeUnit.SECONDS);

        List<String> rows = new ArrayList<>();
        DataSet dataSet = session.readDataSet(output.getId());
        try {
            for (Row row : dataSet) {
                rows.add(row.getString("name") + "=" + row.getBigDecimal("total").intValue());
            }
        } finally {
            // Closed in finally so the data set is released even if reading a row throws.
            dataSet.close();
        }
        // Sorting makes the comparison independent of the order in which rows arrive.
        rows.sort(null);
        // c1: 20 + 10, c2: 14 (2 is filtered out), c3 has no customer
        assertEquals(Arrays.asList("Ann=30", "Bob=14"), rows);
    }

    @Test
    public void orderByTopAndCacheOutputOnFlink() {
        List<Object[]> odd = new ArrayList<>();
        List<Object[]> even = new ArrayList<>();
        // Ids 1 to 10 are split by parity into two inputs; customer is "c" plus id mod 3 and
        // amount is id * 7 mod 10, so id 4 gives c1 and 28 mod 10 = 8.
        for (int i = 1; i <= 10; i++) {
            (i % 2 == 1 ? odd : even).add(new Object[] { i, "c" + (i % 3), i * 7 % 10 });
        }
        JobSession session = AlgoX.createSession("algoxtest-sort");
        // two inputs are read by two parallel tasks
        DataSetX sorted = session.fromInput(new CollectionInput(ORDER, odd), new CollectionInput(ORDER, even))
                .orderBy("customer", "amount desc");
        DataSetOutput output = new DataSetOutput(ORDER);
        sorted.output(output);
        DataSetCacheOutput cacheOutput = new DataSetCacheOutput(ORDER);
        // The sorted data set feeds two outputs; top(3) takes the first three rows of the overall
        // order, ids 9, 6 and 3.
        sorted.top(3).output(cacheOutput);
        session.commit(60, TimeUnit.SECONDS);

        List<Integer> ids = new ArrayList<>();
        DataSet dataSet = session.readDataSet(output.getId());
        try {
            for (Row row : dataSet) {
                ids.add(row.getInteger("id"));
            }
        } finally {
            dataSet.close();
        }
        // id (amount) by customer, then amount descending: c0 9 (3), 6 (2), 3 (1); c1 7 (9), 4 (8), 1 (7), 10 (0); c2 8 (6), 5 (5), 2 (4)
        assertEquals(Arrays.asList(9, 6, 3, 7, 4, 1, 10, 8, 5, 2), ids);
        CachedDataSet cached = Algo.getCacheDataSet(cacheOutput.getId());
        try {
            List<Integer> top = new ArrayList<>();
            // iterator(0, getRowCount()) walks the cached rows from the first to the last.
            for (Iterator<Row> it = cached.iterator(0, cached.getRowCount()); it.hasNext();) {
                top.add(it.next().getInteger("id"));
            }
            assertEquals(Arrays.asList(9, 6, 3), top);
        } finally {
            cached.close();
        }
    }

    @Test
    public void miniClusterListensOnPortsOfSettings() throws Exception {
        List<Object[]> orders = new ArrayList<>();
        orders.add(new Object[] { 1, "c1", 10 });
        JobSession session = AlgoX.createSession("algoxtest-ports");
        session.fromInput(new CollectionInput(ORDER, orders)).output(new IgnoreOutput());
        session.commit(60, TimeUnit.SECONDS);

        // The session name passed to createSession is expected in the JSON of /jobs/overview on
        // the web port once the job has run.
        try (InputStream in = new URL("http://127.0.0.1:" + ports[0] + "/jobs/overview").openStream();
                Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            assertTrue(scanner.useDelimiter("\\A").next().contains("algoxtest-ports"));
        }
        for (int i = 1; i < ports.length; i++) {
            // Connecting and closing proves something listens on each remaining port; a refused
            // connection throws and fails the test.
            new Socket("127.0.0.1", ports[i]).close();
        }
    }

    /**
     * Doubles the amount at index 2 and keeps ORDER as the result meta, since the columns stay the
     * same.
     */
    private static class DoubleAmount extends MapFunction {
        private static final long serialVersionUID = 1L;

        @Override
        public RowX map(RowX row) {
            // The new amount is written to a copy, not to the row handed in.
            RowX out = row.copy();
            out.set(2, row.getBigDecimal(2).multiply(java.math.BigDecimal.valueOf(2)));
            return out;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return ORDER;
        }
    }
}
