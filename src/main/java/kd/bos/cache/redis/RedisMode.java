package kd.bos.cache.redis;

/**
 * single: each command runs at once; pipelined: commands are queued and run by syncAndReturn().
 */
public enum RedisMode {
	single, pipelined
}
