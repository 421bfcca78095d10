/*
 * Pipeline for a sharded Redis client. One ShardedJedisPipeline is opened at construction and used
 * for every key, so the choice of shard is left to that pipeline. syncAndReturn returns all the
 * replies it has collected.
 */
package kd.bos.cache.redis.pipeline;

import java.util.List;

import kd.bos.redis.JedisClient;
import kd.bos.redis.wrapper.ShardedJedisClient;

import redis.clients.jedis.ShardedJedisPipeline;

public class ShardedJedisPipeLine extends PipeLine {

    ShardedJedisClient jedis;
    ShardedJedisPipeline pipeline;

    public ShardedJedisPipeLine(ShardedJedisClient jedis) {
        this.jedis = jedis;
        pipeline = jedis.pipelined();
    }

    @Override
    public List<Object> syncAndReturn() {
        return pipeline.syncAndReturnAll();
    }

    @Override
    protected ShardedJedisPipeline getPipeline(String key) {
        return pipeline;
    }

    @Override
    protected JedisClient getJedisClient() {
        return jedis;
    }
}
