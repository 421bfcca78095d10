/*
 * Mutable holder for three integer cache settings (timeout, maximum memory size and maximum item
 * size), each zero until set; callers pass it to the factory when creating or replacing a local
 * memory cache.
 */
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxMemSize;
    private int maxItemSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
