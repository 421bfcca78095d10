package kd.bos.algox;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * A4: an AlgoX job (map, filter, groupBy, join) committed to the Flink mini cluster of
 * FlinkClusterFactory; its result is read back from the data channel.
 */
public class AlgoXJobTest {

    private static final RowMeta ORDER = new RowMeta(new Field[] { new Field("id", DataType.IntegerType),
            new Field("customer", DataType.StringType), new Field("amount", DataType.BigDecimalType) });
    private static final RowMeta CUSTOMER = new RowMeta(new Field[] { new Field("code", DataType.StringType),
            new Field("name", DataType.StringType) });

    @Before
    public void enter() {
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

        JobSession session = AlgoX.createSession("algoxtest-a4");
        DataSetX totals = session.fromInput(new CollectionInput(ORDER, orders))
                .map(new DoubleAmount())
                .filter("amount > 2")
                .groupBy("customer").sum("amount", "total");
        DataSetX result = session.fromInput(new CollectionInput(CUSTOMER, customers))
                .join(totals).on("code", "customer").select("name", "total");
        DataSetOutput output = new DataSetOutput(result.getRowMeta());
        result.output(output);
        session.commit(60, TimeUnit.SECONDS);

        List<String> rows = new ArrayList<>();
        DataSet dataSet = session.readDataSet(output.getId());
        try {
            for (Row row : dataSet) {
                rows.add(row.getString("name") + "=" + row.getBigDecimal("total").intValue());
            }
        } finally {
            dataSet.close();
        }
        rows.sort(null);
        // c1: 20 + 10, c2: 14 (2 is filtered out), c3 has no customer
        assertEquals(Arrays.asList("Ann=30", "Bob=14"), rows);
    }

    private static class DoubleAmount extends MapFunction {
        private static final long serialVersionUID = 1L;

        @Override
        public RowX map(RowX row) {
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
