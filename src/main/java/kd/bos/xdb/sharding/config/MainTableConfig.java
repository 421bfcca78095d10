package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * The main table of a sharding group: its rows go to the physical table the strategy picks from
 * the sharding field values.
 */
public class MainTableConfig extends ShardingConfig {

    private final String[] shardingFields;
    private final ShardingStrategy strategy;

    MainTableConfig(String table, String[] shardingFields, ShardingStrategy strategy) {
        super(table);
        this.shardingFields = shardingFields;
        this.strategy = strategy;
    }

    public String[] getShardingFields() {
        return shardingFields;
    }

    public ShardingStrategy getStrategy() {
        return strategy;
    }

    /**
     * Physical table that holds a row with these sharding field values.
     */
    public String route(Object... shardingValues) {
        return getShardingTable(strategy.getTableSuffix(shardingValues));
    }

    @Override
    public String toString() {
        return "MainTableConfig{table=" + getTable() + ", shardingFields=" + fields(shardingFields)
                + ", enabled=" + isEnabled() + "}";
    }
}
