/*
 * Builds rings of 16 and 17 bucket names and hashes 16000 session keys through them. Two rings
 * built from the same names must agree on every key. Each of the 16 buckets must get between half
 * and twice an even share. Going to 17 buckets may move keys only into the new one.
 */
package kd.bos.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The session-id buckets: a key keeps its bucket, keys spread over all buckets, and a bucket added moves only the
 * keys it takes over.
 */
public class ConsistentHashingBucketTest {

	private static List<String> buckets(int n) {
		List<String> buckets = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			buckets.add("allsessionidswithtenantkdtest" + i);
		}
		return buckets;
	}

	@Test
	public void keysStayAndSpreadAndMoveOnlyToANewBucket() {
		ConsistentHashingBucket sixteen = new ConsistentHashingBucket(buckets(16));
		// A second ring built separately from the same names must give each key the same bucket.
		ConsistentHashingBucket again = new ConsistentHashingBucket(buckets(16));
		ConsistentHashingBucket seventeen = new ConsistentHashingBucket(buckets(17));
		Map<String, Integer> perBucket = new HashMap<>();
		int moved = 0;
		int keys = 16000;
		for (int i = 0; i < keys; i++) {
			String key = "session-" + i;
			String bucket = sixteen.getBucket(key);
			assertEquals(bucket, again.getBucket(key));
			perBucket.merge(bucket, 1, Integer::sum);
			String after = seventeen.getBucket(key);
			if (!after.equals(bucket)) {
				// Bucket 16 is the only name added, so any key that moves must land there.
				assertEquals("allsessionidswithtenantkdtest16", after);
				moved++;
			}
		}
		assertEquals(16, perBucket.size());
		for (int count : perBucket.values()) {
			// The even share is 16000/16 = 1000, so each count must lie strictly between 500 and
			// 2000.
			assertTrue(perBucket.toString(), count > keys / 16 / 2 && count < keys / 16 * 2);
		}
		// The new bucket's share is 16000/17 = 941 in integer division, so the number moved must
		// lie strictly between 470 and 1882.
		assertTrue("moved " + moved, moved > keys / 17 / 2 && moved < keys / 17 * 2);
	}
}
