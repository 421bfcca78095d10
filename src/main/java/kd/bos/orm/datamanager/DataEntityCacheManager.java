/*
 * Caches data entities by primary key in two tiers: a static distributed sessionless cache and a
 * local cache handled by DataEntityLocalCacheManager. Keys are scoped by account. An entity type's
 * region is the account id plus its extend name or type name, and a root key (account id plus
 * lowercased alias) records every sub-type region written under it, so removals can clear all of
 * them. Reads try the local cache first, then fill misses from the distributed cache by rebuilding
 * entities from JSON, and copy those entities back to the local cache. A separate "_number" region
 * maps numbers to primary keys. The table-name constructor sets only the root type, which is what
 * removeByPrimaryKey, removeByDt and removeByFilterDt use.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactoryBuilder;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class DataEntityCacheManager implements IDataEntityCacheManager {
	/**
	 * This is static, so all instances share one distributed cache client.
	 */
	private static DistributeSessionlessCache cache = CacheFactoryBuilder
			.newBuilder().build().getDistributeSessionlessCache();
	private static Log logger = LogFactory
			.getLog(DataEntityCacheManager.class);
	private IDataEntityType dt;
	private String regionKey;
	private String rootType;
	private String numberRegionKey;

	public DataEntityCacheManager(String tableName) {
		this.rootType = tableName;
	}

	public DataEntityCacheManager(IDataEntityType dt) {
		if (dt == null) {
			throw new IllegalArgumentException("dt");
		}

		// A primary key is required because every read, write and number mapping is keyed by its
		// value.
		if (dt.getPrimaryKey() == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("实体缺乏主键，无法缓存处理。",
					"002002030007753", SubSystemType.BOS, new Object[0]));
		}
		this.dt = dt;
		this.rootType = dt.getAlias();
		// dt must be assigned first because getSubType reads it. The region also captures the
		// account of the request context that is current at construction time.
		this.regionKey = getSubType();
		this.numberRegionKey = regionKey + "_number";
	}

	public Object[] getCachePks(QFilter[] filters) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(this.dt);
		return localCacheManager.getCachePks(filters);
	}

	public void putCachePks(QFilter[] filters, Object[] pks){
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(this.dt);
		localCacheManager.putCachePks(filters, pks);
	}

	private Map<Object, Object> get(String[] pks) {
		Map<Object, Object> cacheMap;
		// An empty key array returns a new empty map without touching either cache.
		if (pks.length > 0) {
			DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(
					this.dt);
			List<String> notFindpks = new ArrayList<>();
			// The local lookup adds every key it could not find to notFindpks, and only those keys
			// go to the distributed cache.
			cacheMap = localCacheManager.get(pks, notFindpks);
			if (notFindpks.size() > 0) {
				Map<Object, Object> redisCacheMap = new HashMap<Object, Object>();
				List<String> strs = cache.get(this.regionKey,
						notFindpks.toArray(new String[0]));
				IDataEntityProperty pkProp = this.dt.getPrimaryKey();
				for (String strObj : strs) {
					// Blank strings are skipped, and deserialization failures are logged and
					// skipped. In both cases that key is simply missing from the result.
					if (StringUtils.isNotBlank(strObj)) {
						try {

							@SuppressWarnings("unchecked")
							Map<String, Object> mapObject = SerializationUtils
									.fromJsonString(strObj, Map.class);
							Object obj = DataEntitySerializer
									.convertMapToDataEntity(this.dt, mapObject);
							// The entry is keyed by the primary key value read from the rebuilt
							// entity, not by the string used to look it up.
							redisCacheMap.put(pkProp.getValueFast(obj), obj);
						} catch (Exception e) {
							logger.error("读取缓存失败" + this.dt.getName()
									+ this.regionKey, e);
						}
					}
				}
				cacheMap.putAll(redisCacheMap);
				// Entities found in the distributed cache are written back locally, so the next
				// read for them stops at the local tier.
				localCacheManager.put(redisCacheMap.values().toArray());
			}
		} else {
			cacheMap = new HashMap<Object, Object>();
		}
		return cacheMap;
	}

	/**
	 * 写入分布式缓存与本地缓存
	 **/
	public void put(Object[] dataEntities) {
		// Registers this sub-type region under the root key, so getTypes can find it later during
		// removal.
		putType();

		Map<String, String> cacheMap = new HashMap<>();

		IDataEntityProperty pkProp = this.dt.getPrimaryKey();
		for (Object obj : dataEntities) {
			// Each entry maps pk.toString() to the serialized entity. When two entities share a
			// primary key, the later one wins.
			cacheMap.put(getKey(pkProp.getValueFast(obj)),
					DataEntitySerializer.serializerToString(obj));
		}
		try {
			if (cacheMap.size() > 0) {
				cache.put(this.regionKey, cacheMap);
			}
		} catch (Exception e) {
			// The failure is rethrown with the map's contents added to the message.
			throw new RuntimeException(e.getMessage() + cacheMap.toString(), e);
		}

		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(this.dt);
		// The local cache is written only after the distributed write succeeds.
		lCacheManager.put(dataEntities);
	}

	public void removeByPrimaryKey(Object... pks) {
		// Null keys are skipped, and the remaining keys are removed from every sub-type region
		// registered under the root. The local cache is cleared by root type even when no key was
		// given.
		if (pks == null) {
			return;
		}
		List<String> listPk = new ArrayList<String>();
		for (Object pk : pks) {
			if (pk != null) {
				listPk.add(pk.toString());
			}
		}
		if (listPk.size() > 0) {
			String[] keys = listPk.toArray(new String[0]);
			Collection<String> subTypes = getTypes();
			for (String subType : subTypes) {
				cache.remove(subType, keys);
			}
		}

		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(this.rootType);
		lCacheManager.removeByDt();
	}

	public void removeByDt() {
		Collection<String> subTypes = getTypes();
		for (String subType : subTypes) {
			cache.removeType(subType);
		}
		// The number region key is set only by the type constructor.
		if (StringUtils.isNotBlank(this.numberRegionKey)) {
			cache.remove(this.numberRegionKey);
		}

		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(this.rootType);
		lCacheManager.removeByDt();
	}


	public void removeByFilterDt() {
		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(this.rootType);
		lCacheManager.removeByFilterDt();
	}

	private void putType() {
		Map<String, String> subtype = new HashMap<>();
		// Only the map key matters here; getTypes reads keySet and ignores the value.
		subtype.put(getSubType(), "1");
		cache.put(getRootType(), subtype);
	}

	private Collection<String> getTypes() {
		Map<String, String> subTypes = cache.getAll(getRootType());
		return subTypes.keySet();
	}

	private String getRootType() {
		RequestContext context = RequestContext.get();
		// The root key lowercases the alias, but the sub-type region keeps the name's case.
		return context.getAccountId() + "." + this.rootType.toLowerCase();
	}

	private String getSubType() {
		String region;
		if (dt instanceof DynamicObjectType) {
			region = ((DynamicObjectType) dt).getExtendName();
		} else {
			region = this.dt.getName();
		}
		RequestContext context = RequestContext.get();
		return context.getAccountId() + "." + region;
	}

	private String getKey(Object id) {
		return id.toString();
	}

	// 封装DataEntityCacheManager.get()方法
	@Override
	public Map<Object, Object> get(Object[] pkArray) {
		// Keys are converted to strings so they match the pk.toString() keys written by put.
		String[] pks = new String[pkArray.length];
		for (int i = 0; i < pkArray.length; i++) {
			pks[i] = pkArray[i].toString();
		}
		return get(pks);
	}

	@Override
	public IDataEntityType getDataEntityType() {
		return this.dt;
	}

	public Map<Object, Object> getByNumbers(String... numbers) {
		Map<String, String> pkNumberMap = new HashMap<>();
		for (String num : numbers) {
			if (StringUtils.isNotBlank(num)) {
				// Each non-blank number costs one distributed lookup, and numbers without a mapped
				// key are dropped.
				String pk = cache.get(this.numberRegionKey, num);
				if (StringUtils.isNotBlank(pk)) {
					pkNumberMap.put(pk, num);
				}
			}
		}
		Map<Object, Object> pkObjs = get(pkNumberMap.keySet().toArray(
				new String[0]));
		Map<Object, Object> map = new HashMap<>();
		// The result is keyed by number. Each entity's key is turned back into a string to find
		// its number; for example, key 1001 becomes "1001", which maps back to its number.
		for (Map.Entry<Object, Object> entry : pkObjs.entrySet()) {
			String pk = entry.getKey().toString();
			String number = pkNumberMap.get(pk);
			map.put(number, entry.getValue());
		}
		return map;
	}

	public void putByNumbers(String numberPropKey, Object[] dataEntities) {

		Map<String, String> cacheMap = new HashMap<>();
		String[] pks = new String[dataEntities.length];
		IDataEntityProperty pkProp = this.dt.getPrimaryKey();
		IDataEntityProperty numberProp = this.dt.getProperties().get(
				numberPropKey);

		int i = 0;
		for (Object obj : dataEntities) {
			String pk = getKey(pkProp.getValueFast(obj));
			pks[i++] = pk;
			// The number string is mapped to the key string in the number region, and then put
			// stores the entities themselves.
			cacheMap.put(getKey(numberProp.getValueFast(obj)),
					getKey(pkProp.getValueFast(obj)));
		}
		try {
			if (cacheMap.size() > 0) {
				cache.put(numberRegionKey, cacheMap);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage() + cacheMap.toString(), e);
		}
		put(dataEntities);
	}
}
