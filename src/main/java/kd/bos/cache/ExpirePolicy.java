package kd.bos.cache;

/**
 * Cache element expiration strategy
 */
public interface ExpirePolicy {
    /**
     * Obtain last time stamp
     *
     * @param name The key of last timeout record
     * @return Timestamp of last timeout record
     */
    long lastTimestamp(String name);

    /**
     * Record last time stamp, which as a reference to determine if the cache is expired
     *
     * @param name The key of last timeout record
     */
    void setLastTimestamp(String name);

    /**
     * Delete the last timeout record
     *
     * @param name The key of last timeout record
     */
    void removeLastTimestamp(String name);
}
