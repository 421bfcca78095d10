/*
 * Runs the ORM against real tables on MariaDB and PostgreSQL: the CRUD test runs once per account,
 * and two more tests check MariaDB only for how order lines are saved and how like filters treat %
 * and _. Each test enters a database account, creates the bill and line tables, works through ORM
 * calls, and drops both tables in a finally block. The entity metadata provider is installed once
 * per class and answers with a new bill type for the test entity name. After each test the entered
 * account is left again, even when an assertion failed.
 */
package kd.bos.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestSupport;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMEntityInvoker;
import kd.bos.orm.query.QFilter;

/**
 * D8: ORM.create() with a DynamicObjectType saves, reads back, updates, queries by QFilter, counts
 * and deletes rows on MariaDB (data center 1001) and PostgreSQL (1002).
 */
public class ORMTest {

    /**
     * Table name of the bill. The line table name is built from it by appending "line", giving
     * t_ormtest_billline.
     */
    private static final String table = "t_ormtest_bill";
    /**
     * Entity name passed to getById, query, count and delete. The metadata provider also matches
     * it without regard to case.
     */
    private static final String entity = "ormtest_bill";

    @BeforeClass
    public static void setupMC() throws Exception {
        DBTestSupport.setupMC();
        // The host supplies entity metadata; here it knows the one test entity and no multi-select base data.
        ORMConfiguration.setEntityMetaProvider(new ORMEntityInvoker() {
            public DynamicObjectType getDataEntityType(String entityName) {
                // Any other entity name gets null. Each call builds a new type, so no metadata
                // object is shared between calls.
                return entity.equalsIgnoreCase(entityName) ? billType() : null;
            }

            public IDataEntityType cloneDataEntityType(IDataEntityType dt) {
                // The argument is ignored, so a clone of any type is a new bill type.
                return billType();
            }

            public String getBaseDataEntityName(IComplexProperty basedataProperty) {
                // The base data entity name is the name of the property's complex type.
                return basedataProperty.getComplexType().getName();
            }

            public IDataEntityType getMulBasedataPropDataEntityType(IDataEntityProperty propertyType) {
                // No property is treated as multi-select base data, so there is never a type to
                // return.
                return null;
            }
        });
    }

    @AfterClass
    public static void cleanupMC() throws Exception {
        DBTestSupport.cleanupMC();
    }

    @After
    public void exit() {
        // Runs after every test, including failed ones, so the next test starts with no account
        // entered.
        DBTestSupport.exit();
    }

    @Test
    public void crudOnMariaDB() {
        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        crud();
    }

    @Test
    public void crudOnPostgreSQL() {
        DBTestSupport.enter(DBTestSupport.POSTGRESQL_ACCOUNT);
        crud();
    }

    /**
     * Builds the bill type: id, name and qty are mapped to fid, fname and fqty, and a "lines"
     * collection holds ormtest_line rows keyed by fentryid with an fitem column. Its route is
     * basedata, the same route createTables and DB.query use, so the ORM and the raw SQL reach the
     * same tables.
     */
    static DynamicObjectType billType() {
        DynamicObjectType type = new DynamicObjectType(entity);
        type.setAlias(table);
        type.setDBRouteKey(DBRoute.basedata.getRouteKey());
        // The sequence fills primitive long keys; the column type of a primitive is given, not looked up.
        DynamicSimpleProperty pk = new DynamicSimpleProperty("id", long.class, 0L) {
            @Override
            public int getDbType() {
                return Types.BIGINT;
            }
        };
        // The key property is marked as primary key, and save fills it. crud later checks that the
        // saved id is not 0, the property's default.
        pk.setPrimaryKey(true);
        pk.setAlias("fid");
        type.registerSimpleProperty(pk);
        DynamicSimpleProperty name = new DynamicSimpleProperty("name", String.class, null);
        name.setAlias("fname");
        type.registerSimpleProperty(name);
        // The default of 0 is what qty holds when a test never sets it.
        DynamicSimpleProperty qty = new DynamicSimpleProperty("qty", Integer.class, 0);
        qty.setAlias("fqty");
        type.registerSimpleProperty(qty);
        // order lines: their own key, the bill's key column (fid) links them
        DynamicObjectType line = new DynamicObjectType("ormtest_line");
        // This alias must match the line table that createTables creates.
        line.setAlias(table + "line");
        DynamicSimpleProperty lineId = new DynamicSimpleProperty("id", long.class, 0L) {
            @Override
            public int getDbType() {
                return Types.BIGINT;
            }
        };
        lineId.setPrimaryKey(true);
        lineId.setAlias("fentryid");
        line.registerSimpleProperty(lineId);
        DynamicSimpleProperty item = new DynamicSimpleProperty("item", String.class, null);
        item.setAlias("fitem");
        line.registerSimpleProperty(item);
        // The collection is registered under "lines", the name the tests pass to
        // getDynamicObjectCollection.
        type.registerCollectionProperty(new DynamicCollectionProperty("lines", line));
        return type;
    }

    /**
     * An order saved with three lines is loaded, loses a line, gains one and is saved again.
     */
    @Test
    public void saveDropsARemovedLine() {
        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        createTables();
        try {
            ORM orm = ORM.create();
            DynamicObject order = orm.newDynamicObject(billType());
            order.set("name", "order");
            for (String item : new String[] { "x", "y", "z" }) {
                order.getDynamicObjectCollection("lines").addNew().set("item", item);
            }
            // save returns the bill's key. The same key is used below to load the bill twice.
            Object id = orm.save(order);

            DynamicObject loaded = orm.getById(entity, id);
            // Index 1 is line "y", because x, y and z were added in that order. Its key is kept so
            // the database can be checked for the deleted row.
            Object removed = loaded.getDynamicObjectCollection("lines").remove(1).getPkValue();
            loaded.getDynamicObjectCollection("lines").addNew().set("item", "w");
            // The second save must delete the row of the removed line and insert line "w".
            orm.save(loaded);

            List<String> items = new ArrayList<>();
            for (DynamicObject line : orm.getById(entity, id).getDynamicObjectCollection("lines")) {
                items.add(line.getString("item"));
            }
            // The test does not rely on the order lines come back in, so the items are sorted
            // first: x, z, w becomes w, x, z.
            Collections.sort(items);
            assertEquals(Arrays.asList("w", "x", "z"), items);
            // rs.next() returns false when no row with the removed key is left in the line table.
            assertEquals(Boolean.FALSE, DB.query(DBRoute.basedata, "SELECT fentryid FROM " + table + "line WHERE fentryid = ?",
                    new Object[] { removed }, rs -> rs.next()));
        } finally {
            dropTables();
        }
    }

    /**
     * QFilter.like finds the value's % and _ as themselves, not as wildcards.
     */
    @Test
    public void likeTakesWildcardsLiterally() {
        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        createTables();
        try {
            ORM orm = ORM.create();
            // "50%" and "500" differ only in %, and "a_b" and "axb" differ only in _. A filter
            // that read the character as a wildcard would therefore match both names of a pair.
            for (String name : new String[] { "50%", "500", "a_b", "axb" }) {
                DynamicObject o = orm.newDynamicObject(billType());
                o.set("name", name);
                orm.save(o);
            }
            // Only "50%" holds the text "0%". If % were a wildcard, "500" would match as well and
            // the count would be 2.
            assertEquals(1, orm.count("ormtest", entity, new QFilter[] { QFilter.like("name", "0%") }));
            // Only "a_b" holds "a_". If _ matched any character, "axb" would also count.
            assertEquals(1, orm.count("ormtest", entity, new QFilter[] { QFilter.like("name", "a_") }));
        } finally {
            dropTables();
        }
    }

    /**
     * Drops tables left behind by an earlier run that did not reach dropTables, so the CREATE
     * statements below do not fail.
     */
    private static void createTables() {
        DB.execute(DBRoute.basedata, "/*dialect*/DROP TABLE IF EXISTS " + table);
        DB.execute(DBRoute.basedata, "/*dialect*/DROP TABLE IF EXISTS " + table + "line");
        // Column names must equal the aliases set in billType. The line table's fid column holds
        // the bill key that links each line to its bill.
        DB.execute(DBRoute.basedata, "CREATE TABLE " + table + " (fid BIGINT NOT NULL, fname NVARCHAR(50), fqty INT, PRIMARY KEY (fid))");
        DB.execute(DBRoute.basedata, "CREATE TABLE " + table + "line (fentryid BIGINT NOT NULL, fid BIGINT, fitem NVARCHAR(50), PRIMARY KEY (fentryid))");
    }

    private static void dropTables() {
        // Drops without IF EXISTS, so it throws if a table is already gone.
        DB.execute(DBRoute.basedata, "DROP TABLE " + table);
        DB.execute(DBRoute.basedata, "DROP TABLE " + table + "line");
    }

    /**
     * Shared by both database accounts. It saves bills a and b, reads a back, updates it, queries,
     * counts and deletes, and at the end expects an empty table.
     */
    private void crud() {
        createTables();
        try {
            DynamicObjectType type = billType();
            ORM orm = ORM.create();
            // Registers the type on this ORM instance under the entity name, alongside the
            // class-wide provider.
            orm.setDataEntityType(entity, type);

            DynamicObject a = orm.newDynamicObject(type);
            a.set("name", "a");
            a.set("qty", 1);
            Object id = orm.save(a);
            assertNotNull(id);
            // The cast holds because the key property is declared as long.
            assertTrue(((Long) id) != 0L);
            DynamicObject b = orm.newDynamicObject(type);
            b.set("name", "b");
            b.set("qty", 2);
            // insert also stores b, but its key is not kept. b is found and deleted later by name.
            orm.insert(b);

            // The filter on id reads back exactly bill a.
            DynamicObject read = orm.queryOne(entity, "id,name,qty", new QFilter[] { new QFilter("id", "=", id) });
            assertEquals("a", read.get("name"));
            // qty is read through Number so the assertion does not depend on the boxed type the
            // query returns.
            assertEquals(1, ((Number) read.get("qty")).intValue());

            a.set("qty", 5);
            assertTrue(orm.update(a));
            // After the update a has qty 5 and b has qty 2, so both pass qty > 1. Sorting by qty
            // desc puts a (5) first.
            DynamicObjectCollection big = orm.query(entity, "id,name,qty", new QFilter[] { new QFilter("qty", ">", 1) }, "qty desc");
            assertEquals(2, big.size());
            assertEquals("a", big.get(0).get("name"));
            assertEquals(5, ((Number) big.get(0).get("qty")).intValue());

            // A null filter array counts every row, here a and b.
            assertEquals(2, orm.count("ormtest", entity, null));
            // Only "b" starts with b.
            assertEquals(1, orm.count("ormtest", entity, new QFilter[] { new QFilter("name", "like", "b%") }));
            assertTrue(orm.exists(entity, id));

            // delete returns the number of rows removed: one row, named b.
            assertEquals(1, orm.delete(entity, new QFilter[] { new QFilter("name", "=", "b") }));
            // Deletes a by the object itself. After that, exists and count confirm the table is
            // empty.
            assertTrue(orm.delete(a));
            assertFalse(orm.exists(entity, id));
            assertEquals(0, orm.count("ormtest", entity, null));
        } finally {
            dropTables();
        }
    }
}
