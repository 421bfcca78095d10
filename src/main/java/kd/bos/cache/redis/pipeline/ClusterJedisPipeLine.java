/*
 * Pipelines commands across a Redis Cluster by keeping one connection and one pipeline per node.
 * init borrows a connection from every node pool and builds a slot-to-master map from CLUSTER
 * SLOTS. getPipeline routes each key to its node's pipeline and records that node in commandOrder.
 * syncAndReturn then flushes every pipeline, merges the replies back into call order and returns
 * the connections to their pools.
 */
package kd.bos.cache.redis.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.redis.JedisClient;
import kd.bos.redis.wrapper.ClusterJedisClient;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.util.JedisClusterCRC16;

public class ClusterJedisPipeLine extends PipeLine {

    ClusterJedisClient jedis;

    public ClusterJedisPipeLine(ClusterJedisClient jedis) {
        this.jedis = jedis;
        init(jedis.getJedisCluster());
    }

    @Override
    public List<Object> syncAndReturn() {

        // Each node returns results in its own queue order; its j-th result fills the j-th
        // position in commandOrder naming that node. Order [A,B,A] with A giving [a1,a2] and B
        // [b1] yields [a1,b1,a2].
        Object[] o = new Object[commandOrder.size()];

        pipelineMap.forEach((k, v) -> {

            List<Object> ls = v.syncAndReturnAll();

            int j = 0;
            for (int i = 0; i < commandOrder.size(); i++) {

                if (commandOrder.get(i).equals(k)) {
                    o[i] = ls.get(j++);
                }
            }

        });
        commandOrder.clear();
        // Connections go back to their pools after the order list is emptied, so the next batch
        // starts from an empty commandOrder.
        jedisMap.forEach((k, v) -> {
            v.close();
        });
        jedisMap.clear();
        return Arrays.asList(o);
    }

    Map<String, Jedis> jedisMap = new ConcurrentHashMap<>();
    Map<String, Pipeline> pipelineMap = new ConcurrentHashMap<>();
    TreeMap<Long, String> slotHostMap;

    private void init(JedisCluster cluster) {
        Map<String, JedisPool> nodeMap = cluster.getClusterNodes();
        slotHostMap = new TreeMap<>();
        nodeMap.forEach((anyHostAndPortStr, v) -> {

            Jedis jedis = nodeMap.get(anyHostAndPortStr).getResource();

            jedisMap.put(anyHostAndPortStr, jedis);
            pipelineMap.put(anyHostAndPortStr, jedis.pipelined());
            // Every node is asked for CLUSTER SLOTS, and each reply describes the whole cluster,
            // so later answers overwrite the same entries.
            getSlotHostMap(anyHostAndPortStr, slotHostMap);
        });
    }

    /**
     * anyHostAndPortStr 任意节点Redis的host:port
     */
    @SuppressWarnings("unchecked")
    private TreeMap<Long, String> getSlotHostMap(String anyHostAndPortStr, TreeMap<Long, String> tree) {
        Jedis jedis = null;
        try {
            jedis = jedisMap.get(anyHostAndPortStr);
            List<Object> list = jedis.clusterSlots();
            for (Object object : list) {
                List<Object> list1 = (List<Object>) object;
                // Each reply entry is [start slot, end slot, master, replicas...], with the master
                // given as [host bytes, port]. Both range ends are stored so that a floor lookup
                // lands on the right master.
                List<Object> master = (List<Object>) list1.get(2);
                String hostAndPort = new String((byte[]) master.get(0)) + ":" + master.get(1);
                tree.put((Long) list1.get(0), hostAndPort);
                tree.put((Long) list1.get(1), hostAndPort);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return tree;
    }
    List<String> commandOrder = new ArrayList<>();

    @Override
    protected Pipeline getPipeline(String key) {
        int slot = JedisClusterCRC16.getSlot(key);
        // lowerEntry(slot + 1) gives the greatest stored bound not above slot. With ranges 0–5460
        // on A and 5461–10922 on B, slot 3000 finds key 0 (A), slot 5460 finds key 5460 (A) and
        // slot 5461 finds key 5461 (B).
        String hostport = slotHostMap.lowerEntry((long) (slot + 1)).getValue();
        commandOrder.add(hostport);
        return pipelineMap.get(hostport);
    }

    @Override
    public void close() {
        jedisMap.forEach((k, v) -> {
            v.close();
        });
        jedisMap.clear();
    }

    @Override
    protected JedisClient getJedisClient() {
        return jedis;
    }

}
