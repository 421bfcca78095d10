package kd.bos.util;

/**
 * <p>
 * 系统属性提供者。<br>
 * 类似于{@link System#getProperty(String)}提供者
 * </p>
 * 
 *
 */
public interface PropertyProvider {

    /**
     * Implementations return the value for a key, in place of System.getProperty.
     */
    String get(String key);

}
