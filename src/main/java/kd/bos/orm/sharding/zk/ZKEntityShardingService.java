/*
 * Keeps entity sharding configuration items in a concurrent map keyed by lower-cased entity name,
 * used through the shared instance. Each put validates the item and increments a version that
 * readers can compare. Lookups ignore letter case, and an entity with no item reports
 * sharding_none.
 */
package kd.bos.orm.sharding.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.sharding.EntityShardingConfigItem;
import kd.bos.orm.sharding.EntityShardingService;
import kd.bos.orm.sharding.EntityShardingStatusEnum;

/**
 * 实体分片配置：按实体名保存的分片配置项。An entity with no item is not sharded. The items are
 * kept in this process only: syncing them through ZooKeeper is not built here.
 */
public class ZKEntityShardingService implements EntityShardingService {

	public static final ZKEntityShardingService instance = new ZKEntityShardingService();

	private Map<String, EntityShardingConfigItem> items = new ConcurrentHashMap<String, EntityShardingConfigItem>();

	/**
	 * Written only inside the synchronized put, so increments are not lost; volatile, so
	 * getSynchronizedVersion sees the latest value without locking.
	 */
	private volatile int synchronizedVersion;

	public synchronized void putShardingConfigItem(EntityShardingConfigItem item) {
		// Validation runs first, so an item that fails leaves both the map and the version
		// unchanged.
		item.validate();
		items.put(item.getEntityName().toLowerCase(), item);
		synchronizedVersion++;
	}

	@Override
	public EntityShardingStatusEnum getShardingStatus(String entityName) {
		EntityShardingConfigItem item = getShardingConfigItem(entityName);
		return item == null ? EntityShardingStatusEnum.sharding_none : item.getShardingStatus();
	}

	@Override
	public EntityShardingConfigItem getShardingConfigItem(String entityName) {
		return items.get(entityName.toLowerCase());
	}

	@Override
	public int getSynchronizedVersion() {
		return synchronizedVersion;
	}
}
