/*
 * Holds one entity's sharding setup: entity name, status, sharding properties and sharding
 * strategy. The setters normalize their input, and validate() checks that the three required
 * values are present, throwing IllegalArgumentException on the first one that is missing.
 */
package kd.bos.orm.sharding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public class EntityShardingConfigItem {

    private String entityName;
    /**
     * A new item reports sharding_uninitialized until setShardingStatus is called, not
     * sharding_none.
     */
    private EntityShardingStatusEnum shardingStatus = EntityShardingStatusEnum.sharding_uninitialized;
    private String[] shardingProperties;//分片字段
    private ShardingStrategy shardingStrategy;//分片策略

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        // A name of only spaces trims to "" and is then rejected by validate as empty.
        if (entityName != null)
            entityName = entityName.trim();
        this.entityName = entityName;
    }

    public EntityShardingStatusEnum getShardingStatus() {
        return shardingStatus;
    }

    public void setShardingStatus(EntityShardingStatusEnum shardingStatus) {
        this.shardingStatus = shardingStatus;
    }

    public String[] getShardingProperties() {
        return shardingProperties;
    }

    /**
     * Rebuilds the array without null or blank entries, e.g. {" a ", null, "", "b"} becomes {"a",
     * "b"}; a null array stays null, and an all-blank array becomes empty, which validate rejects.
     */
    public void setShardingProperties(String[] shardingProperties) {
        if (shardingProperties != null) {
            List<String> fs = new ArrayList<>(shardingProperties.length);
            for (String f : shardingProperties) {
                if (f != null) {
                    f = f.trim();
                    if (f.length() != 0) {
                        fs.add(f);
                    }
                }
            }
            shardingProperties = fs.toArray(new String[fs.size()]);
        }
        this.shardingProperties = shardingProperties;
    }

    public ShardingStrategy getShardingStrategy() {
        return shardingStrategy;
    }

    public void setShardingStrategy(ShardingStrategy shardingStrategy) {
        this.shardingStrategy = shardingStrategy;
    }

    /**
     * Checks run in the order name, properties, strategy; the later messages include the entity
     * name.
     */
    public void validate() {
        if (entityName == null || entityName.length() == 0)
            throw new IllegalArgumentException("实体名称不能为空。");
        if (shardingProperties == null || shardingProperties.length == 0)
            throw new IllegalArgumentException(entityName + "分片属性不能为空。");
        if (shardingStrategy == null)
            throw new IllegalArgumentException(entityName + "分片策略不能为空。");
    }

    @Override
    public String toString() {
        return entityName + " " + Arrays.toString(shardingProperties) + " " + shardingStrategy;
    }
}
