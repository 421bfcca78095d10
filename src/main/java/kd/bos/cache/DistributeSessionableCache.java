/*
 * Session-scoped distributed cache whose keys and values are both strings.
 */
package kd.bos.cache;

public interface DistributeSessionableCache extends
		SessionableCache<String, String> {

}
