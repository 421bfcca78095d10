/*
 * Cache-mode enum whose constants carry an int code, 0 or 1, which forValue maps back to the
 * constant.
 */
package kd.bos.dataentity.metadata;

import java.util.HashMap;

/**
 * 数据实体的内存缓存类型
 */
public enum DataEntityCacheType {
    /**
     * 根据缓存标识以单实例模式缓存
     */
    Share(0),

    /**
     * 根据缓存标识以多实例模式缓存
     */
    Multi(1);

    private int intValue;
    
    private static HashMap<Integer, DataEntityCacheType> mappings;
    /**
     * Created lazily because each constant's constructor registers itself before any static field
     * initialiser would run.
     */
    private static synchronized HashMap<Integer, DataEntityCacheType> getMappings() {
        if (mappings == null) {
            mappings = new HashMap<Integer, DataEntityCacheType>();
        }
        return mappings;
    }

    DataEntityCacheType(int value) {
        intValue = value;
        DataEntityCacheType.getMappings().put(value, this);
    }

    public int getValue() {
        return intValue;
    }

    /**
     * Returns null for any code other than 0 or 1.
     */
    public static DataEntityCacheType forValue(int value) {
        return getMappings().get(value);
    }
}
