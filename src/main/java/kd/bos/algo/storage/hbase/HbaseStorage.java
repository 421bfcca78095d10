/*
 * Stores key-value datasets in HBase: each id becomes one row, each key under it a column
 * qualifier in a single family, and rows are spread over a fixed set of pre-created tables picked
 * by hashing the id. A static initializer reads system properties, builds the client
 * configuration, optionally installs virtual DNS entries, opens one shared connection with its own
 * thread pool and creates any missing tables; if connecting or creating tables throws, it sets a
 * property selecting redis instead of failing class loading. Writers buffer cells in memory and
 * send them as one Put per flush. Readers, delete and exists open a Table from the shared
 * connection per call and close it afterwards.
 */
package kd.bos.algo.storage.hbase;

import io.leopard.javahost.JavaHost;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.storage.KVStorage;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;

public class HbaseStorage implements KVStorage {

    /**
     * Every configuration key below shares this prefix; the static initializer reads them from
     * system properties, not from ConfigurationUtil.
     */
    private static final String CONFIGKEY_PREFIX = "algo.storage.hbase.";

    public static final String CONFIGKEY_MASTER = CONFIGKEY_PREFIX + "master";

    public static final String CONFIGKEY_ZKCLIENTPORT = CONFIGKEY_PREFIX + "zookeeper.clientPort";

    public static final String CONFIGKEY_ZKQUORUM = CONFIGKEY_PREFIX + "zookeeper.quorum";
    public static final String CONFIGKEY_JAVAV_VIRTUAL_DNS_ENABLE = CONFIGKEY_PREFIX + "jvmvdns.enable";
    public static final String CONFIGKEY_JAVAV_VIRTUAL_DNS_LIST = CONFIGKEY_PREFIX + "jvmvdns.list";

    /**
     * getTableByID masks the hash with this count minus one, so every table is reachable only when
     * the count is a power of two.
     */
    public static final String CONFIGKEY_HBASE_PRE_TABLE_COUNT = CONFIGKEY_PREFIX + "pretable.count";
    
    public static final String CONFIGKEY_THREADMINSIZE = CONFIGKEY_PREFIX + "threadMinSize";

    public static final String CONFIGKEY_THREADMAXSIZE = CONFIGKEY_PREFIX + "threadMaxSize";
    
    /**
     * Default core and maximum sizes of the HBase client thread pool, replaced by the
     * threadMinSize and threadMaxSize properties when set.
     */
    private static final int defaultThreadMinSize = 3;

    private static final int defaultThreadMaxSize = 20;

    private static Configuration configuration;

    private static final String HTBALE_NAME_PRE = "algods";

    private static final String HTBALE_FAMILY_NAME = "a";
    private static final byte[] family = HTBALE_FAMILY_NAME.getBytes();

    /**
     * Shared by all instances and threads; it stays null if createConnection throws in the static
     * initializer.
     */
    private static Connection con;

    private static int PRE_TABLE_COUNT = 128;

    static {
        try {
            String hbaseMaster = System.getProperty(CONFIGKEY_MASTER);
            String zkport = System.getProperty(CONFIGKEY_ZKCLIENTPORT);
            String zkquorum = System.getProperty(CONFIGKEY_ZKQUORUM);
            String preTableCstr = System.getProperty(CONFIGKEY_HBASE_PRE_TABLE_COUNT,"128");

            // The master is optional, but a missing port or quorum throws a KDException that the
            // catch below rethrows, so class initialization fails.
            if (zkport == null || zkquorum == null) {
                throw new KDException(BosErrorCode.hbaseRead, "Not yet config hbase of master/zookeeper.clientPort/zookeeper.quorum");
            }

            configuration = HBaseConfiguration.create();
            configuration.set("hbase.zookeeper.property.clientPort", zkport);
            configuration.set("hbase.zookeeper.quorum", zkquorum);
            if (hbaseMaster != null)
                configuration.set("hbase.master", hbaseMaster);
            // hbase timeout config.
            configuration.setInt("hbase.rpc.timeout", 20000);
            configuration.setInt("hbase.client.operation.timeout", 30000);
            configuration.setInt("hbase.client.scanner.timeout.period", 200000);
            // Virtual DNS is on unless the property is set to something other than "true"; entries
            // with an empty name or address are skipped.
            String enableVirtualdns = System.getProperty(CONFIGKEY_JAVAV_VIRTUAL_DNS_ENABLE, "true");
            if ("true".equals(enableVirtualdns)) {
                String lsVirtualdns = System.getProperty(CONFIGKEY_JAVAV_VIRTUAL_DNS_LIST, "");
                Map<String, String> m = praseDnsStr(lsVirtualdns);
                Properties props = new Properties();
                for (Map.Entry<String, String> hostname : m.entrySet()) {
                    String value = hostname.getValue();
                    if (hostname.getKey().length() > 0 && value.length() > 0)
                        props.put(hostname.getKey(), value);
                }
                JavaHost.updateVirtualDns(props);
            }

            // A non-numeric value throws NumberFormatException, which the catch swallows, leaving
            // the count at 128; the same happens if an earlier step throws first.
            PRE_TABLE_COUNT = Integer.valueOf(preTableCstr);
        } catch (Exception e1) {
            // Only the configuration error propagates; any other failure is ignored and the
            // connection attempt still runs.
            if (e1 instanceof KDException)
                throw e1;
        }

        Admin admin = null;
        try {
            con = createConnection(configuration);
            admin = con.getAdmin();
            // init table
            for (int i = 0; i < PRE_TABLE_COUNT; i++) {
                initTable(HTBALE_NAME_PRE + i, admin);
            }
        } catch (Throwable t) {
            // turn cache system to redis.
            System.setProperty("algo.storage.datasetcache.type", "redis");
            System.setProperty("hbase_error", "not init hbase");
        } finally {
            if (admin != null)
                try {
                    admin.close();
                } catch (Exception e) {
                }
        }
    }
    /**
     * Creates the table with the single family "a" only when it does not exist yet, so running
     * again leaves existing tables and their data untouched.
     */
    private static void initTable(String tablename, Admin admin) throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
        TableName tn = TableName.valueOf(tablename);
        if (!admin.tableExists(tn)) {
            HTableDescriptor tableDescriptor = new HTableDescriptor(tn);
            tableDescriptor.addFamily(new HColumnDescriptor(HTBALE_FAMILY_NAME));
            admin.createTable(tableDescriptor);
        }

    }

    private static Connection createConnection(Configuration configuration) throws IOException {
        int minSize = defaultThreadMinSize;

        int maxSize = defaultThreadMaxSize;

        String str = System.getProperty(CONFIGKEY_THREADMINSIZE);
        if (str != null) {
            minSize = Integer.parseInt(str.trim());
        }

        str = System.getProperty(CONFIGKEY_THREADMAXSIZE);
        if (str != null) {
            maxSize = Integer.parseInt(str.trim());
        }
        
        // A SynchronousQueue holds no tasks, so once maxSize threads are busy, further submissions
        // are refused by the default rejection policy; threads above minSize end after 60 idle
        // seconds.
        ExecutorService es = new ThreadPoolExecutor(minSize, maxSize, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
            new ThreadFactory() {
                private AtomicInteger atomicInteger = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    // Thread names are numbered from 1 in creation order.
                    return new Thread(r, "hbase-client-" + atomicInteger.incrementAndGet());
                }
            });

        return ConnectionFactory.createConnection(configuration, es);
    }

    /**
     * 解析domain传入字符串 "domain1 ip1,domain1 ip1,......"
     */
    private static Map<String, String> praseDnsStr(String lsVirtualdns) {
        // Example: "db1 x, y z" splits into "db1 x" giving db1 to x, and " y z", which splits into
        // three parts and is dropped; so no space may follow a comma. A later entry for the same
        // name replaces an earlier one.
        Map<String, String> m = new HashMap<String, String>();
        String[] paires = lsVirtualdns.split(",");
        for (String p : paires) {
            String[] pair = p.split(" ");
            if (pair.length == 2)
                m.put(pair[0].trim(), pair[1].trim());
        }
        return m;
    }

    /**
     * About one million bytes of buffered values before a writer flushes by itself.
     */
    private static final int DEFALUT_WRITE_FLUSH_THRESHOLD = 1024000;

    // 当占用内存数量超过内存时，自动落盘
    private int writeFlushThreshold = -1;

    public HbaseStorage() {
        //get writeFlushThreshold
        writeFlushThreshold = ConfigurationUtil.getInteger("algo.storage.hbase.writeFlushThreshold", DEFALUT_WRITE_FLUSH_THRESHOLD);
    }

    @Override
    public KVWriter create(String id, long timeout) throws IOException {
        return new HbaseWriter(id, timeout);
    }

    @Override
    public boolean delete(String id) throws IOException {
        // Deletes the whole row for the id, meaning every key written under it, and reports true
        // whenever the HBase call does not throw, whether or not the row existed.
        try (TraceSpan span = Tracer.create("AlgoHbaseStorage", "delete");) {
            span.addTag("id", id);
            boolean deleted = false;
            Table htable = null;
            try {
                Delete delete = new Delete(encode(id));
                // connect is thread-sage
                htable = con.getTable(getTableName(id));
                htable.delete(delete);
                deleted = true;
                return deleted;
            } catch (Exception e) {
                // Any failure is wrapped in a KDException with the original as cause.
                throw new KDException(e, BosErrorCode.hbaseRead, "delete key:" + id);
            } finally {
                try {
                    htable.close();
                } catch (Throwable e) {
                }
            }
        }

    }

    @Override
    public boolean exists(String id) throws IOException {
        try (TraceSpan span = Tracer.create("AlgoHbaseStorage", "exists");) {
            span.addTag("id", id);
            Table htable = null;
            try {
                boolean exists = false;
                // Checks the row as a whole, so it is true if any key was stored under the id.
                Get get = new Get(encode(id));
                htable = con.getTable(getTableName(id));
                exists = htable.exists(get);
                return exists;
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.hbaseRead, "exists key:" + id);
            } finally {
                if (null != htable)
                    try {
                        htable.close();
                    } catch (Throwable e) {
                    }
            }
        }
    }

    @Override
    public KVReader open(String id) throws IOException {
        // No I/O happens here; the reader only keeps the id for later gets.
        return new HbaseReader(id);
    }

    /**
     * Row keys and qualifiers are UTF-8 bytes; UTF-8 is a required Java charset, so the catch
     * below is not reached in practice.
     */
    private byte[] encode(String s) {
        try {
            if (s == null)
                throw new RuntimeException("value sent to hbase cannot be null");
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private class HbaseReader implements KVReader {
        private String id;

        public HbaseReader(String id) {
            this.id = id;
        }

        @Override
        public byte[] get(String key) throws IOException {
            try (TraceSpan span = Tracer.create("AlgoHbaseStorage", "get");) {
                span.addTag("key", key);
                byte[] value;
                Table htable = null;
                try {
                    // The Get asks for this one column, and getValue returns null when the key is
                    // absent.
                    Get get = new Get(encode(id));
                    byte[] qualifier = encode(key);
                    get.addColumn(family, qualifier);
                    htable = con.getTable(getTableName(id));
                    Result r = htable.get(get);
                    value = r.getValue(family, qualifier);
                    return value;
                } catch (Exception e) {
                    throw new KDException(e, BosErrorCode.hbaseRead, "get key:" + key);
                } finally {
                    if (null != htable)
                        try {
                            htable.close();
                        } catch (Throwable e) {
                        }
                }
            }
        }

        /**
         * Returns values only for cells present, in the Result's cell order rather than the order
         * of keys, so missing keys leave no gap and the list can be shorter than keys.
         */
        @Override
        public List<byte[]> get(String[] keys) throws IOException {
            try (TraceSpan span = Tracer.create("AlgoHbaseStorage", "get");) {
                Table htable = null;
                span.addTag("keys", Arrays.toString(keys));
                try {
                    htable = con.getTable(getTableName(id));
                    Get get = new Get(encode(id));
                    for (String key : keys) {
                        get.addColumn(family, encode(key));
                    }
                    Result r = htable.get(get);
                    List<byte[]> ls = new ArrayList<>();
                    if (!r.isEmpty()) {
                        for (Cell cell : r.listCells()) {
                            ls.add(CellUtil.cloneValue(cell));
                        }
                    }
                    return ls;
                } catch (Exception e) {
                    throw new KDException(e, BosErrorCode.hbaseRead, "get key:" + keys);
                } finally {
                    if (null != htable)
                        try {
                            htable.close();
                        } catch (Throwable e) {
                        }
                }
            }
        }
    }

    /**
     * Buffers one row's cells in memory; byte arrays hash by identity, so keyBytes keeps one array
     * per string key and a repeated put replaces the same map entry instead of adding a duplicate
     * column.
     */
    private class HbaseWriter implements KVWriter {
        private String id;
        /**
         * Sum of the lengths of the buffered values, reset to zero after a successful flush.
         */
        private int size;
        private HashMap<byte[], byte[]> map = new HashMap<byte[], byte[]>();
        private HashMap<String, byte[]> keyBytes = new HashMap<String, byte[]>();
        /**
         * Sent as the Put's TTL, which HBase reads in milliseconds.
         */
        private long timeout;

        public HbaseWriter(String id, long timeout) {
            this.id = id;
            this.timeout = timeout;
        }

        @Override
        public void flush() throws IOException {
            // An empty buffer sends nothing and opens no table.
            if (!map.isEmpty()) {
                try (TraceSpan span = Tracer.create("AlgoHbaseStorage", "flush");) {
                    span.addTag("id", id);
                    byte[] idByte = encode(id);
                    Table htable = null;
                    try {
                        Put put = new Put(idByte);
                        for (byte[] key : map.keySet()) {
                            put.addColumn(family, key, map.get(key));
                        }
                        put.setTTL(timeout);
                        htable = con.getTable(getTableName(id));
                        htable.put(put);
                        // The buffer is cleared only after the put succeeds; on failure the
                        // entries stay and a later flush sends them again.
                        map.clear();
                        keyBytes.clear();
                        size = 0;
                    } catch (Exception e) {
                        throw new KDException(e, BosErrorCode.hbaseRead, "put key:" + id);
                    } finally {
                        if (null != htable) {
                            try {
                                htable.close();
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void put(String key, byte[] value) throws IOException {
            size += value.length;
            byte[] k = keyBytes.get(key);
            if (k == null) {
                k = encode(key);
                keyBytes.put(key, k);
            } else {
                size -= map.get(k).length;
            }
            map.put(k, value);
            // Flushes only when the size is strictly above the threshold.
            if (size > writeFlushThreshold) {
                flush();
            }
        }
    }

    private TableName getTableName(String id) {
        return TableName.valueOf(getTableByID(id));
    }

    /**
     * Mixes the high 16 bits into the low ones before masking. Example: "a" hashes to 97, the
     * shift adds nothing, and 97 & 127 picks algods97. The mask is non-negative, so a negative
     * hash still yields an index from 0 to count-1.
     */
    private String getTableByID(String id) {
        int h = id.hashCode();
        h ^= (h >>> 16);
        int i = h & (PRE_TABLE_COUNT - 1);
        return HTBALE_NAME_PRE + i;
    }

    @Override
    public String getName() {
        return "hbase";
    }
}
