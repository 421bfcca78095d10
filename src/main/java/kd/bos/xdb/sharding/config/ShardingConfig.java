package kd.bos.xdb.sharding.config;

import java.util.Arrays;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * Sharding of one logical table: a main table with its sharding fields and strategy, or a
 * children table that follows its parent through a join field.
 */
public class ShardingConfig {

    private final String table;
    private volatile boolean enabled = true;

    protected ShardingConfig(String table) {
        this.table = table.trim().toLowerCase();
    }

    public static ShardingConfig table(String table, String[] shardingFields, ShardingStrategy strategy) {
        return new MainTableConfig(table, shardingFields, strategy);
    }

    public static ShardingConfig childrenTable(String table, String joinField, String parentJoinField, ShardingConfig parent) {
        return new ChildrenTableConfig(table, joinField, parentJoinField, parent);
    }

    public String getTable() {
        return table;
    }

    /**
     * The table of the main config this one belongs to.
     */
    public String getMainTable() {
        return table;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Physical table name for a suffix, e.g. t_order and "1" give t_order$1.
     */
    public String getShardingTable(String suffix) {
        return table + "$" + suffix;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{table=" + table + ", enabled=" + enabled + "}";
    }

    static class ChildrenTableConfig extends ShardingConfig {
        private final String joinField;
        private final String parentJoinField;
        private final ShardingConfig parent;

        ChildrenTableConfig(String table, String joinField, String parentJoinField, ShardingConfig parent) {
            super(table);
            this.joinField = joinField;
            this.parentJoinField = parentJoinField;
            this.parent = parent;
        }

        @Override
        public String getMainTable() {
            return parent.getMainTable();
        }

        @Override
        public String toString() {
            return "ChildrenTableConfig{table=" + getTable() + ", joinField=" + joinField + ", parent="
                    + parent.getTable() + "." + parentJoinField + ", enabled=" + isEnabled() + "}";
        }
    }

    static String fields(String[] fields) {
        return Arrays.toString(fields);
    }
}
