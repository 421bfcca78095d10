package kd.bos.util;

public interface ConfigurationChangeListener {
    /**
     * Receives the changed key and its value after the change.
     */
    void onChange(Object key, Object newValue);
}
