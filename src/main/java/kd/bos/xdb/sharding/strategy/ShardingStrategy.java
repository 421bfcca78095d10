package kd.bos.xdb.sharding.strategy;

import java.io.Serializable;

/**
 * Maps the sharding field values of a row to the suffix of the physical table that holds it.
 */
public interface ShardingStrategy extends Serializable {

    String getTableSuffix(Object[] shardingValues);
}
