package kd.bos.cache.redis;

import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import redis.clients.util.Hashing;

/**
 * Spreads keys over a fixed list of buckets by consistent hashing: each bucket stands at many
 * points of a hash ring and a key belongs to the first bucket point at or after its hash.
 */
public class ConsistentHashingBucket {

	private static final int VIRTUAL_NODES = 160;

	private final List<String> buckets;

	private final TreeMap<Long, String> ring = new TreeMap<>();

	public ConsistentHashingBucket(List<String> buckets) {
		this.buckets = Collections.unmodifiableList(buckets);
		for (String bucket : buckets) {
			for (int i = 0; i < VIRTUAL_NODES; i++) {
				ring.put(Hashing.MURMUR_HASH.hash(bucket + "#" + i), bucket);
			}
		}
	}

	public String getBucket(String key) {
		SortedMap<Long, String> tail = ring.tailMap(Hashing.MURMUR_HASH.hash(key));
		return tail.isEmpty() ? ring.firstEntry().getValue() : tail.get(tail.firstKey());
	}

	public List<String> getBuckets() {
		return buckets;
	}
}
