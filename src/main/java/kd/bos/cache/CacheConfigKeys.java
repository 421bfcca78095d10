package kd.bos.cache;

public class CacheConfigKeys {


    /**
     * This key takes no region, unlike the sessionless key below.
     */
    public static String getSessionableConfigKey() {
        return "redis.serversForSession";
    }

    /**
     * Associate the 'region' with the 'redis.serversForCache.XXXX' setting. For example, 'region' is config and the corresponding setting is 'redis.serversForCache.config'. If 'region' is null, 'redis.serversForCache' is used.
     *
     * @param region cache region, may be null
     * @return the configuration key
     */
    public static String getSessionlessConfigKey(String region) {
        String key = "redis.serversForCache";
        // Example: region "config" gives "redis.serversForCache.config". Only null falls back to
        // the bare key.
        if (region != null) {
            key = key + "." + region;
        }
        return key;
    }
}
