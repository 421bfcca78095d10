/*
 * Pipeline for a single, non-clustered Redis client. One Pipeline is opened from the client at
 * construction and every key is routed to it whatever its value. syncAndReturn flushes it and
 * returns all replies in queue order.
 */
package kd.bos.cache.redis.pipeline;

import java.util.List;

import kd.bos.redis.JedisClient;
import kd.bos.redis.wrapper.CommonJedisClient;

import redis.clients.jedis.Pipeline;

public class CommonJedisPipeLine extends PipeLine {

    CommonJedisClient jedis;
    Pipeline pipeline;

    public CommonJedisPipeLine(CommonJedisClient jedis) {
        this.jedis = jedis;
        pipeline=jedis.pipelined();
    }

    @Override
    public List<Object> syncAndReturn() {
        return pipeline.syncAndReturnAll();
    }

    @Override
    protected Pipeline getPipeline(String key) {
        return pipeline;
    }

    @Override
    protected JedisClient getJedisClient() {
        return jedis;
    }

}
