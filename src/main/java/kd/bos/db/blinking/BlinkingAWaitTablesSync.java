/*
 * Waits until the replica positions of the queried tables catch up with their origin positions,
 * both read from the Redis hash "blinking-table-position". For each table, field "o-<table>" holds
 * the origin position and "s-<bizDbKey>-<table>" holds the synced position. A table counts as last
 * when it has no origin position, or when its sync position is not lexically smaller. Tables still
 * behind are re-read every 500 ms until they catch up or the configured timeout passes. Results
 * are returned as BlinkingTableInfo entries, one per lowercased table name.
 */
package kd.bos.db.blinking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.datasource.DBConfig;
import kd.bos.redis.JedisClient;

public class BlinkingAWaitTablesSync implements BlinkingAWait {
	private static String blingkingTablePositionKey = "blinking-table-position";

	public Set<BlinkingTableInfo> syncInfo(DBConfig conf, Set<String> tables) {
		String queryRouteKey = conf.getRouteKey();

		// Collecting into a new set means the later retainAll never changes the caller's set, and
		// the tempMap keys are lowercase.
		tables = tables.stream().map(key -> key.toLowerCase()).collect(Collectors.toSet());

		Set<BlinkingTableInfo> rv = new HashSet<>();
		Map<String, BlinkingTableInfo> tempMap = new HashMap<>();
		for (String tableName : tables) {
			BlinkingTableInfo bti = new BlinkingTableInfo();
			bti.setTableName(tableName);
			bti.setLast(false);
			bti.setSync(false);
			rv.add(bti);
			tempMap.put(tableName, bti);
		}
		int syncTimeout = BlinkingUtil.getSyncTimeOut();
		long beginTS = System.currentTimeMillis();
		String bizDbKey = BlinkingUtil.getBizDbKey(conf.getTenantId(), queryRouteKey, conf.getAccountId());
		// Without a business DB key for this tenant, route and account, every table is returned
		// with sync and last both false.
		if(null == bizDbKey || bizDbKey.length() == 0) {
			return rv;
		}
		Set<String> syncTableSet = BlinkingUtil.syncTableSet(conf.getTenantId(), queryRouteKey, conf.getAccountId());
		// The filter applies only when Redis lists more than two sync tables. With two or fewer,
		// every queried table is marked sync.
		if (syncTableSet != null && syncTableSet.size() > 2) {
			tables.retainAll(syncTableSet);
		}
		for (String s : tables) {
			tempMap.get(s).setSync(true);
		}

		List<String> keys = new ArrayList<>();
		String[] tableArr = tables.toArray(new String[] {});
		// Fields are interleaved in pairs. Tables [a, b] give o-a, s-K-a, o-b, s-K-b, and the loop
		// below reads them back two at a time through j.
		for (int i = 0; i < tableArr.length; i++) {
			keys.add("o-" + tableArr[i]);
			keys.add("s-" + bizDbKey + "-" + tableArr[i]);
		}
		List<String> positions = getPositions(blingkingTablePositionKey, keys.toArray(new String[] {}));

		Map<String, String> occtorPostMap = new HashMap<>();
		List<String> keysRepeatQuery = new ArrayList<>();
		List<String> keysRepeatTableName = new ArrayList<>();
		int j = 0;
		for (int i = 0; i < tableArr.length; i++) {
			String occtorPos = positions.get(j++);
			String syncPos = positions.get(j++);
			if (isNull(occtorPos)) {
				tempMap.get(tableArr[i]).setLast(true);
			} else {
				String table = tableArr[i];
				if (!isNull(syncPos)) {
					// String compareTo is lexical, for example "9".compareTo("10") > 0, so the
					// order of positions follows their string form.
					if (occtorPos.compareTo(syncPos) > 0) {
						occtorPostMap.put("s-" + bizDbKey + "-" + table, occtorPos);
						keysRepeatQuery.add("s-" + bizDbKey + "-" + table);
						keysRepeatTableName.add(table);
					} else {
						tempMap.get(tableArr[i]).setLast(true);
					}
				} else {
					occtorPostMap.put("s-" + bizDbKey + "-" + table, occtorPos);
					keysRepeatQuery.add("s-" + bizDbKey + "-" + table);
					keysRepeatTableName.add(table);
				}
			}
		}

		// Each round queries only the fields still behind, and tables that catch up are marked
		// last and dropped.
		while (!keysRepeatQuery.isEmpty()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return rv;
			}
			// With the default timeout of 0 this returns after the first 500 ms sleep, leaving the
			// still-behind tables with last false.
			if(System.currentTimeMillis() - beginTS > syncTimeout * 1000) {
				return rv;
			}

			String[] repeatQueryArr = keysRepeatQuery.toArray(new String[] {});
			String[] repeatTableNameArr = keysRepeatTableName.toArray(new String[] {});
			keysRepeatQuery.clear();
			keysRepeatTableName.clear();

			List<String> positionsRe = getPositions(blingkingTablePositionKey, repeatQueryArr);
			for (int i = 0; i < repeatQueryArr.length; i++) {
				String table = repeatQueryArr[i];
				String pos = positionsRe.get(i);
				// A missing sync position, or one still lexically below the origin position, stays
				// queued for the next round.
				if (isNull(pos) || occtorPostMap.get(table).compareTo(pos) > 0) {
					keysRepeatQuery.add(table);
					keysRepeatTableName.add(repeatTableNameArr[i]);
				} else {
					tempMap.get(repeatTableNameArr[i]).setLast(true);
				}
			}
		}

		return rv;
	}

	/**
	 * Opens a client for each call and closes it through try-with-resources. The returned list
	 * matches the field order.
	 */
	private List<String> getPositions(String blingkingTablePositionKey, String[] repeatQueryArr) {
		try (JedisClient jedis = BlinkingUtil.getJedis()) {
			return jedis.hmget(blingkingTablePositionKey, repeatQueryArr);
		}

	}

	/**
	 * Redis may report a missing field as null, an empty string or "nil", and all three count as
	 * absent.
	 */
	private boolean isNull (String value){
		boolean retV = false;
		if(value == null || value.length() == 0 || value.equalsIgnoreCase("nil")){
			retV = true;
		}
		return retV;
	}
}
