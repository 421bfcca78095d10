/*
 * Singleton that stores message transaction tags and consumed-message ids in per-route database
 * tables through DTX DAOs, and keeps retry counters in a distributed cache. Before each DAO call,
 * initIfNeed creates that DAO's table in the routed database once per route and DAO class. The
 * publisher inserts tags here; the other methods look up or delete those tags and record or check
 * consumed ids.
 */
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.dtx.XidInfo;
import kd.bos.dtx.dao.DTXDao;
import kd.bos.dtx.dao.SyncDTXDao;
import kd.bos.dtx.dao.SyncRetryDTXDao;
import kd.bos.dtx.model.RetryInfo;

public class TranscationSupport {


	private DTXDao<XidInfo> dao;
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private DTXDao<RetryInfo> consumedDao = (DTXDao) new SyncRetryDTXDao();
	private static final String OPE_CODE = "MQ";

	DistributeSessionlessCache cache;

	public static TranscationSupport instance() {
		return TranscationSupportHolder.support;
	}


	/**
	 * The holder class defers creating the singleton until the first instance() call, and class
	 * initialization makes that creation thread-safe.
	 */
	private static class TranscationSupportHolder {
		private static TranscationSupport support = new TranscationSupport();
	}

	private Map<String, Boolean> initedRouteMap = new ConcurrentHashMap<>(8);

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private TranscationSupport() {
		dao = (DTXDao) new SyncDTXDao();
		cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mqRetryCount");
	}

	private void initIfNeed(String routeKey, DTXDao<?> dao) {
		// Joining route key and DAO class name tracks the tag table and the consumed table
		// separately for the same route.
		String mapKey = routeKey + dao.getClass().getName();
		if (initedRouteMap.containsKey(mapKey))
			return;
		// One lock covers all routes and the map is not rechecked inside it, so a second thread
		// reruns the existence check, which then finds the table and creates nothing.
		synchronized (initedRouteMap) {
			if (!DB.exitsTable(DBRoute.of(routeKey), dao.getTableName())) {
				try {
					// Creation runs between TX.beginNew and TX.end, ended in finally; if it
					// throws, the map entry is not written and a later call tries again.
					TX.beginNew();
					dao.createTable(routeKey);
				} finally {
					TX.end();
				}
			}
			initedRouteMap.put(mapKey, true);
		}
	}

	public void insert(String routeKey, String xid) {
		initIfNeed(routeKey, dao);
		dao.insert(new XidInfo(xid, OPE_CODE), routeKey);
	}

	public boolean existXid(String routeKey, String xid) {
		initIfNeed(routeKey, dao);
		return dao.get(xid, routeKey) != null;
	}

	public void deleteXid(String routeKey, String xid) {
		initIfNeed(routeKey, dao);
		dao.delete(xid, routeKey);
	}
	
	public int tryTimes(String xid) {
		// Increments and returns the shared counter stored under xid.
		return (int) cache.inc(xid, 36000);
	}

	public boolean existConsumedId(String consumeRouteKey, String cid) {
		initIfNeed(consumeRouteKey, consumedDao);
		return consumedDao.get(cid, consumeRouteKey) != null;
	}

	public void insertConsumed(String consumeRouteKey, String cid) {
		initIfNeed(consumeRouteKey, consumedDao);
		// The consumed id fills both fields of the RetryInfo record.
		RetryInfo ri = new RetryInfo(cid, cid);
		ri.setOpCode(OPE_CODE);
		consumedDao.insert(ri, consumeRouteKey);
	}

}
