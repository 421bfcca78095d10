/*
 * Sets up the database test environment once per class. Before each test it switches to the
 * MariaDB account, recreates the source and output tables with the same three columns, and seeds
 * the source with rows 1 to 3. One test reads them through a parameterised DbInput and
 * concatenates two CollectionInputs. The other runs an AlgoX job that filters the source, sends
 * the result to both DbOutput and PrintOutput, and then checks the output table. dropTables
 * removes both tables and calls DBTestSupport.exit.
 */
package kd.bos.algo.input;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DbOutput;
import kd.bos.algo.output.PrintOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestSupport;

/**
 * Data sets from DbInput (KSQL on MariaDB) and CollectionInput; DbOutput writes the rows of an
 * AlgoX job back to the database, PrintOutput prints them.
 */
public class AlgoInputOutputTest {

    private static final String TABLE = "t_algoxtest_io";
    private static final String OUT_TABLE = "t_algoxtest_io_out";
    private static final RowMeta ROW_META = new RowMeta(new Field[] { new Field("fid", DataType.LongType),
            new Field("fname", DataType.StringType), new Field("fqty", DataType.IntegerType) });

    @BeforeClass
    public static void setupMC() throws Exception {
        DBTestSupport.setupMC();
    }

    @AfterClass
    public static void cleanupMC() throws Exception {
        DBTestSupport.cleanupMC();
    }

    @Before
    public void createTables() {
        // Entered before any DB call and left by exit in dropTables; both tables live on the
        // basedata route.
        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        for (String table : new String[] { TABLE, OUT_TABLE }) {
            // Dropping first keeps a table left by an earlier run from making CREATE fail.
            DB.execute(DBRoute.basedata, "/*dialect*/DROP TABLE IF EXISTS " + table);
            DB.execute(DBRoute.basedata, "CREATE TABLE " + table + " (fid BIGINT NOT NULL, fname NVARCHAR(50), fqty INT, PRIMARY KEY (fid))");
        }
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] { 1L, "a", 1 });
        rows.add(new Object[] { 2L, "b", 2 });
        rows.add(new Object[] { 3L, "c", 3 });
        DB.executeBatch(DBRoute.basedata, "INSERT INTO " + TABLE + " (fid, fname, fqty) VALUES (?, ?, ?)", rows);
    }

    @After
    public void dropTables() {
        DB.execute(DBRoute.basedata, "/*dialect*/DROP TABLE IF EXISTS " + TABLE);
        DB.execute(DBRoute.basedata, "/*dialect*/DROP TABLE IF EXISTS " + OUT_TABLE);
        DBTestSupport.exit();
    }

    @Test
    public void dataSetFromDbInputAndCollectionInput() {
        // The bound value 1 makes fqty > 1 keep rows 2 and 3, in fid order.
        DataSet db = Algo.create("algoxtest").createDataSet(new DbInput("algoxtest", "basedata",
                "SELECT fid, fname, fqty FROM " + TABLE + " WHERE fqty > ? ORDER BY fid", new Object[] { 1 }, ROW_META));
        assertEquals(Arrays.asList("2:b:2", "3:c:3"), read(db));

        List<Object[]> first = new ArrayList<>();
        first.add(new Object[] { 4L, "d", 4 });
        List<Object[]> second = new ArrayList<>();
        // This row gives fid as an Integer and fqty as a String, unlike ROW_META's long and int.
        second.add(new Object[] { 5, "e", "5" });
        // orderBy fixes the order of the rows taken from the two inputs.
        DataSet collection = Algo.create("algoxtest").createDataSet(new CollectionInput(ROW_META, first), new CollectionInput(ROW_META, second))
                .orderBy(new String[] { "fid" });
        // values are converted to the declared types
        assertEquals(Arrays.asList("4:d:4", "5:e:5"), read(collection));
    }

    @Test
    public void dbOutputWritesRowsBackAndPrintOutputPrints() {
        JobSession session = AlgoX.createSession("algoxtest-io");
        // No bind parameters are passed, and the filter keeps fid 2 and 3.
        DataSetX rows = session.fromInput(new DbInput("algoxtest", "basedata", "SELECT fid, fname, fqty FROM " + TABLE, null, ROW_META))
                .filter("fqty >= 2");
        // Both outputs hang off the same filtered rows. The output table is queried only after
        // commit returns, which is given 60 seconds.
        rows.output(new DbOutput("basedata", "INSERT INTO " + OUT_TABLE + " (fid, fname, fqty) VALUES (?, ?, ?)", ROW_META));
        rows.output(new PrintOutput());
        session.commit(60, TimeUnit.SECONDS);
        List<String> written = DB.query(DBRoute.basedata, "SELECT fid, fname, fqty FROM " + OUT_TABLE + " ORDER BY fid", rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1) + ":" + rs.getString(2) + ":" + rs.getInt(3));
            }
            return list;
        });
        assertEquals(Arrays.asList("2:b:2", "3:c:3"), written);
    }

    /**
     * Closes the data set in finally, so it is released even when reading a row throws.
     */
    private static List<String> read(DataSet dataSet) {
        List<String> list = new ArrayList<>();
        try {
            for (Row row : dataSet) {
                list.add(row.getLong("fid") + ":" + row.getString("fname") + ":" + row.getInteger("fqty"));
            }
        } finally {
            dataSet.close();
        }
        return list;
    }
}
