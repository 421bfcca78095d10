/*
 * Checks that ORM saves and deletes of an entity with a full-text field keep an Elasticsearch
 * index in step, and that a full-text filter is answered from that index. setup starts a local
 * ElasticsearchStandIn server on a free port and points the fulltext properties at it. It also
 * installs an entity metadata provider that knows only ormft_bill. The test creates the table on
 * the MariaDB account, saves three rows, changes one and deletes one. After each step it checks
 * the index document count over HTTP and the matches returned through QFilter.ftlike.
 */
package kd.bos.orm;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestSupport;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMEntityInvoker;
import kd.bos.orm.query.QFilter;
import stubs.elasticsearch.ElasticsearchStandIn;

/**
 * D12: with full text on, ORM saves of an entity with a full-text field keep its Elasticsearch index
 * (the stand-in) and an ORM match condition is answered from it.
 */
public class FullTextORMTest {

    private static final String table = "t_ormft_bill";
    private static final String entity = "ormft_bill";
    /**
     * Started in setup and stopped in cleanup; esUrl is its base URL on 127.0.0.1.
     */
    private static ElasticsearchStandIn es;
    private static String esUrl;

    @BeforeClass
    public static void setup() throws Exception {
        es = new ElasticsearchStandIn();
        // start(0) lets the server choose a free port and returns it.
        esUrl = "http://127.0.0.1:" + es.start(0);
        // Both properties are set before any ORM use in this class.
        System.setProperty("fulltext.enable", "true");
        System.setProperty("fulltext.server.base", "url=" + esUrl);
        DBTestSupport.setupMC();
        // Resolves only ormft_bill, in any letter case, to a fresh billType; any other entity name
        // gets null.
        ORMConfiguration.setEntityMetaProvider(new ORMEntityInvoker() {
            public DynamicObjectType getDataEntityType(String entityName) {
                return entity.equalsIgnoreCase(entityName) ? billType() : null;
            }

            // Ignores its argument and builds a new billType, so each clone is a separate type
            // object.
            public IDataEntityType cloneDataEntityType(IDataEntityType dt) {
                return billType();
            }

            // The base-data entity name is the name of the property's complex type.
            public String getBaseDataEntityName(IComplexProperty basedataProperty) {
                return basedataProperty.getComplexType().getName();
            }

            // The bill type has no multi-base-data properties, so null.
            public IDataEntityType getMulBasedataPropDataEntityType(IDataEntityProperty propertyType) {
                return null;
            }
        });
    }

    @AfterClass
    public static void cleanup() throws Exception {
        DBTestSupport.cleanupMC();
        es.stop();
    }

    /** The entity's name field is full-text indexed, and its index data is in step. */
    static DynamicObjectType billType() {
        DynamicObjectType type = new DynamicObjectType(entity) {
            @Override
            public Set<String> getFullIndexFields() {
                return new HashSet<>(Arrays.asList("name"));
            }

            @Override
            public boolean isFullIndexDataSynced() {
                return true;
            }
        };
        // The entity maps to table t_ormft_bill on the basedata route, matching the table the test
        // creates.
        type.setAlias(table);
        type.setDBRouteKey(DBRoute.basedata.getRouteKey());
        // Primary key id is a long defaulting to 0, stored as BIGINT in column fid; name maps to
        // the NVARCHAR column fname.
        DynamicSimpleProperty pk = new DynamicSimpleProperty("id", long.class, 0L) {
            @Override
            public int getDbType() {
                return Types.BIGINT;
            }
        };
        pk.setPrimaryKey(true);
        pk.setAlias("fid");
        type.registerSimpleProperty(pk);
        DynamicSimpleProperty name = new DynamicSimpleProperty("name", String.class, null);
        name.setAlias("fname");
        type.registerSimpleProperty(name);
        return type;
    }

    @Test
    public void savesKeepTheIndexAndMatchesQueryIt() throws Exception {
        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        // Drops any table left from an earlier run before creating it fresh.
        DB.execute(DBRoute.basedata, "/*dialect*/DROP TABLE IF EXISTS " + table);
        DB.execute(DBRoute.basedata, "CREATE TABLE " + table + " (fid BIGINT NOT NULL, fname NVARCHAR(50), PRIMARY KEY (fid))");
        try {
            DynamicObjectType type = billType();
            ORM orm = ORM.create();
            // Registers the type under the entity name on this ORM instance; matches() uses a new
            // ORM, which resolves the entity through the provider instead.
            orm.setDataEntityType(entity, type);
            DynamicObject[] bills = new DynamicObject[3];
            String[] names = { "red apple", "green apple", "red car" };
            for (int i = 0; i < 3; i++) {
                bills[i] = orm.newDynamicObject(type);
                bills[i].set("name", names[i]);
                orm.save(bills[i]);
            }
            // An empty search body matches every document in index ormft_bill, so total.value 3
            // means one document per saved row.
            assertEquals(3, JSON.parseObject(post("/" + entity + "/_search", "{}")).getJSONObject("hits").getJSONObject("total").getIntValue("value"));
            // "green apple" and "red apple" contain apple, and "red car" does not.
            assertEquals(new TreeSet<>(Arrays.asList("green apple", "red apple")), matches("apple"));

            bills[1].set("name", "green car");
            // Saving the changed row must replace its document, so "green car" no longer matches
            // apple.
            orm.save(bills[1]);
            assertEquals(new TreeSet<>(Arrays.asList("red apple")), matches("apple"));
            assertEquals(new TreeSet<>(Arrays.asList("green car", "red car")), matches("car"));

            // Deleting the row must remove its document, so car then finds only "green car" and
            // the total drops from 3 to 2.
            orm.delete(bills[2]);
            assertEquals(new TreeSet<>(Arrays.asList("green car")), matches("car"));
            assertEquals(2, JSON.parseObject(post("/" + entity + "/_search", "{}")).getJSONObject("hits").getJSONObject("total").getIntValue("value"));
        } finally {
            // Drops the table and leaves the account even when an assertion fails.
            DB.execute(DBRoute.basedata, "DROP TABLE " + table);
            DBTestSupport.exit();
        }
    }

    private static Set<String> matches(String value) {
        Set<String> names = new TreeSet<>();
        // QFilter.ftlike on name is the full-text condition; each row's name goes into a sorted
        // set, so repeated names collapse.
        for (DynamicObject row : ORM.create().query(entity, "id,name", new QFilter[] { QFilter.ftlike(value, "name") })) {
            names.add(row.getString("name"));
        }
        return names;
    }

    /**
     * Posts body to esUrl + path and returns the response text; getInputStream throws IOException
     * on an HTTP error status, which fails the calling test.
     */
    private static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(esUrl + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // \A matches only at the start of input, so next() returns the whole response body; an
            // empty body would make next() throw NoSuchElementException.
            return sc.useDelimiter("\\A").next();
        }
    }
}
