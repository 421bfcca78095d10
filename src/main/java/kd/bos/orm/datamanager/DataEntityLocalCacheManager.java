/*
 * Caches loaded data entities and filter-query results in a local memory cache obtained per
 * account id. Under the root key (the table name or the entity type's alias) sits a map from
 * sub-type name to a map of primary-key strings to entity objects. Under the root key plus
 * ".filter" sits a map from a joined filter string to the primary keys that filter returned. The
 * type-based constructor binds an instance to one sub-type map, which get and put then read and
 * write.
 */
package kd.bos.orm.datamanager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.orm.query.QFilter;

class DataEntityLocalCacheManager {

	// 缓存根节点管理
	private LocalMemoryCache rootCache;
	// 当前subType下缓存的数据实体,<主键字符串,DataEntity>
	private Map<Object, Object> subDataEntityCache;

	// 元数据根key
	private IDataEntityType dt;
	private String rootType;
	private String rootFilterType;

	/**
	 * 缓存根加载,分别缓存元数据实体类型，元数据条件。
	 * 
	 * @param tableName
	 */
	public DataEntityLocalCacheManager(String tableName) {
		rootType = tableName;
		rootFilterType = rootType + ".filter";
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(3600);
		info.setMaxMemSize(300);
		rootCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
				RequestContext.get().getAccountId(), "bd", info);
	}

	/**
	 * 查看过滤器查询结果缓存
	 * 
	 * @param filters
	 * @return
	 */
	public Object[] getCachePks(QFilter[] filters) {
		String key = getFilterKey(filters);
		return getFilterCache().get(key);
	}

	/**
	 * 单据过滤条件的查询ID,存入缓存。
	 * 
	 * @param filters
	 * @param pks
	 */
	public void putCachePks(QFilter[] filters, Object[] pks) {
		String key = getFilterKey(filters);
		getFilterCache().put(key, pks);
	}

	/**
	 * Joins each filter's toString with commas, e.g. two filters printing as A and B give "A,B";
	 * null or empty filters share the key "null".
	 */
	private String getFilterKey(QFilter[] filters) {
		// 实际条件
		if (filters != null && filters.length != 0) {
			if (filters.length == 1) {
				return filters[0].toString();
			} else {
				StringBuffer sb = new StringBuffer(filters[0].toString());
				for (int i = 1; i < filters.length; i++) {
					sb.append(",").append(filters[i].toString());
				}
				return sb.toString();
			}
		} else {
			return "null";
		}
	}

	/**
	 * Created lazily: the first call stores a fresh concurrent map under rootFilterType, and later
	 * calls return that stored map until it is removed.
	 */
	private Map<String, Object[]> getFilterCache() {
		Map<String, Object[]> filterCache = (Map<String, Object[]>)rootCache.get(rootFilterType);
		if (filterCache == null) {
			filterCache = new ConcurrentHashMap<>();
			rootCache.put(rootFilterType, filterCache);
		}
		return filterCache;
	}

	private Map<String, Map<Object, Object>> getDataEntityCache() {
		Map<String, Map<Object, Object>> dataEntityCache = (Map<String, Map<Object, Object>>)rootCache.get(rootType);
		if (dataEntityCache == null) {
			dataEntityCache = new ConcurrentHashMap<>();
			rootCache.put(rootType, dataEntityCache);
		}
		return dataEntityCache;
	}

	/**
	 * 子元数据缓存加载
	 * 
	 * @param dt
	 */
	public DataEntityLocalCacheManager(IDataEntityType dt) {
		// 初始化root缓存
		this(dt.getAlias());

		// 主键验证
		if (dt.getPrimaryKey() == null) {
			throw new IllegalArgumentException(
					ResManager.loadKDString("实体缺乏主键，无法缓存处理。", "002002030007753", SubSystemType.BOS));
		}
		// get and put read the primary key from dt, so they rely on an instance built by this
		// constructor; the table-name constructor leaves dt null.
		this.dt = dt;
		// 按类型key获取缓存
		String subType = getSubType();
		subDataEntityCache = getCache(subType);
	}

	/**
	 * 根据扩展Key确定subType缓存。
	 * 
	 * @param subType
	 * @return
	 */
	private Map<Object, Object> getCache(String subType) {
		Map<String, Map<Object, Object>> dataEntityCache = getDataEntityCache();
		Map<Object, Object> retcache = dataEntityCache.get(subType);
		if (retcache == null) {
			retcache = new ConcurrentHashMap<>();
			dataEntityCache.put(subType, retcache);
		}
		return retcache;
	}

	/**
	 * 从缓存中获取
	 * 
	 * @param pks
	 * @return
	 */
	private Map<Object, Object> get(String[] pks, List<String> notFindpks) {
		// Hits go into the result keyed by the entity's own primary-key value rather than the
		// string, and misses are appended to notFindpks; for pks {"1","2"} with only "1" cached,
		// the result holds one entry and notFindpks gains "2".
		Map<Object, Object> cacheMap = new HashMap<>();
		if (pks.length > 0) {
			IDataEntityProperty pkProp = this.dt.getPrimaryKey();
			for (String pk : pks) {
				Object obj = subDataEntityCache.get(pk);
				if (obj != null) {
					cacheMap.put(pkProp.getValueFast(obj), obj);
				} else {
					notFindpks.add(pk);
				}
			}
		}
		return cacheMap;
	}

	/**
	 * 添加对象到缓存中
	 * 
	 * @param dataEntities
	 */
	public void put(Object[] dataEntities) {
		IDataEntityProperty pkProp = this.dt.getPrimaryKey();
		for (Object obj : dataEntities) {
			// Keys are the primary-key value's toString, matching the string lookup in get.
			subDataEntityCache.put(getKey(pkProp.getValueFast(obj)), obj);
		}
	}

	/**
	 * 添加对象到缓存中
	 * 
	 * @param dataEntities
	 */
	public void put(Map<Object, Object> dataEntities) {
		// Entries are copied as given, so keys must already be primary-key strings for get to find
		// them.
		subDataEntityCache.putAll(dataEntities);
	}

	/**
	 * 删除指定类型的缓存对象
	 */
	public void removeByDt() {
		// Drops the whole map under rootType, which holds every sub-type's entities, not only this
		// instance's sub-type.
		rootCache.remove(rootType);
		removeByFilterDt();
	}

	/**
	 * 删除指定类型的过滤条件缓存
	 */
	public void removeByFilterDt() {
		rootCache.remove(rootFilterType);
	}

	private String getSubType() {
		String subType;
		// Dynamic types are grouped by extend name, others by type name.
		if (dt instanceof DynamicObjectType) {
			subType = ((DynamicObjectType)dt).getExtendName();
		} else {
			subType = dt.getName();
		}
		return subType;
	}

	private String getKey(Object id) {
		return id.toString();
	}

	/**
	 * 根据对象数组获取缓存数据
	 * 
	 * @param pkArray
	 * @param notFindpks
	 */
	public Map<Object, Object> get(Object[] pkArray, List<String> notFindpks) {
		// Each key goes through toString, so e.g. numeric 1001 and string "1001" hit the same
		// entry.
		String[] pks = new String[pkArray.length];
		for (int i = 0; i < pkArray.length; i++) {
			pks[i] = pkArray[i].toString();
		}
		return get(pks, notFindpks);
	}

	public IDataEntityType getDataEntityType() {
		return this.dt;
	}
}
