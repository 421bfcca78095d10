/*
 * Holds a tenant id and a map from account key to that account's entity sharding items.
 * getAccountMap returns the live map, so callers fill and read it directly, and toString joins the
 * id with the map.
 */
package kd.bos.orm.sharding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 不同租户、不同账套，可能有不同的分片策略，这里增加一层
 */
public class TenantShardingConfig {
    private String tenantId;
    private Map<String, List<EntityShardingConfigItem>> accountMap = new HashMap<>();

    public TenantShardingConfig(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Map<String, List<EntityShardingConfigItem>> getAccountMap() {
        return accountMap;
    }

    @Override
    public String toString() {
        return tenantId + accountMap;
    }
}
