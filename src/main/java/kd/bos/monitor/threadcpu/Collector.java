/*
 * Lifecycle service that produces one result of type T per task.
 */
package kd.bos.monitor.threadcpu;

import kd.bos.framework.lifecycle.Service;

public interface Collector<T> extends Service {

	T collect(CollectorTask task);
}
