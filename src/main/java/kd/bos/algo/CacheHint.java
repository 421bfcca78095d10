/*
 * Holds the settings for caching a data set: expiry in milliseconds, page size, cache id and
 * storage type. An unset or non-positive timeout is resolved each time it is read.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * 缓存提示. <br>
 */
public class CacheHint implements Serializable {
    private static final long serialVersionUID = 1L;
    // 默认的超时时间是1个小时(单位毫秒,3600*1000)
    private final static String KEY_DEFAULT_TIMEOUT = "algo.cacheDataSet.defaultTimeout";
    /**
     * Public and mutable: changing it alters the fallback for every hint that has no timeout of
     * its own.
     */
    public static int DefaultTimeout = 3600000;

    static public CacheHint getDefault()
    {
        return new CacheHint();
    }

    /**
     * -1 marks an unset timeout.
     */
    private long timeout = -1;
    private int pageSize = 1024;
    private String cacheId;
    private String storageType;

    // 获取超时时间
    public long getTimeout() {
        if (timeout <= 0) {
            return getConfigTimeout();
        }
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.setTimeout(timeout, TimeUnit.MILLISECONDS);
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        // Stored in milliseconds, so setTimeout(2, TimeUnit.MINUTES) keeps 120000.
        this.timeout = unit.toMillis(timeout);
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    private long getConfigTimeout() {
        // 首先获取系统属性，如果没有则用默认值
        String s = System.getProperty(KEY_DEFAULT_TIMEOUT);
        if (s != null) {
            try {
                // The property is read on every getTimeout call, so it can change at runtime. Text
                // that is not a long raises AlgoException with the parse error as cause.
                return Long.parseLong(s);
            } catch (Throwable t) {
                throw new AlgoException("parse " + KEY_DEFAULT_TIMEOUT + " error,should be Integer, but find " + s, t);
            }
        }
        return DefaultTimeout;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
}
