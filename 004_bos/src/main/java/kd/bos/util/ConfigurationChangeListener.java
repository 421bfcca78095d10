package kd.bos.util;

public interface ConfigurationChangeListener {
    /**
     * Receives both the value before a change and the value after it.
     */
    void onChange(Object oldValue, Object newValue);
}
