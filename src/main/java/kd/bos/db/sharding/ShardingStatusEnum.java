/*
 * Four named sharding states, declared from sharding_none to ready.
 */
package kd.bos.db.sharding;

public enum ShardingStatusEnum {
    sharding_none, uninitialized, initializing, ready;
}
