package kd.bos.cache;

import java.util.concurrent.TimeUnit;

/**
 * Sessionless distributed cache of String values, adding list and set operations on top of
 * SessionlessCache.
 */
public interface DistributeSessionlessCache extends SessionlessCache<String> {

    /**
     * Add values to list
     *
     * @param key        key
     * @param values     value
     * @return length of list
     */
    int addList(String key, String[] values);

    /**
     * expiredSec is in seconds and is forwarded to the TimeUnit form.
     */
    default int addList(String key, String[] values, int expiredSec) {
        return addList(key, values, expiredSec, TimeUnit.SECONDS);
    }

    /**
     * Like the two-argument form, returns the list length after adding.
     */
    int addList(String key, String[] values, int timeout, TimeUnit unit);

    int insertList(String key, int offset, String[] values);

    void setListObject(String key, int index, String value);

    /**
     * Get list
     *
     * @param key the list key
     * @return strings of list
     */
    String[] getList(String key);

    String[] getList(String key, int start, int end);

    String getListObject(String key, int index);

    void removeListObject(String key, int index);

    /**
     * Remove list values
     *
     * @param key key
     * @param start      start index
     * @param count      count
     */
    void removeListObjects(String key, int start, int count);

    /**
     * Get list length
     *
     * @param key the list key
     * @return length of list
     */
    int getListLength(String key);

    /**
     * Add set items
     *
     * @param key    the set key
     * @param values values of set items
     * @return int
     */
    int addToSet(String key, String[] values);

    /**
     * expiredSec is in seconds and is forwarded to the TimeUnit form.
     */
    default int addToSet(String key, String[] values, int expiredSec) {
        return addToSet(key, values, expiredSec, TimeUnit.SECONDS);
    }

    int addToSet(String key, String[] values, int timeout, TimeUnit unit);

    /**
     * remove items from set
     *
     * @param key     the set key
     * @param members the items of set
     */
    void removeSetValues(String key, String[] members);

    /**
     * get set items
     *
     * @param key the set key
     * @return String[]
     */
    String[] getSetValues(String key);

    /**
     * get length of set
     *
     * @param key the set key
     * @return int
     */
    int getSetLength(String key);
}
