/*
 * Lifecycle of a background monitor whose watched items can be added and removed.
 */
package kd.bos.ha.watch.server;

/**
 * 后台监视器，T为监视项
 */
public interface Monitor<T> {
    void addMonitorItem(T item);

    void removeMonitorItem(T item);

    void start();

    void stop();

    boolean isStarted();
}
