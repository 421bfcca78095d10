/*
 * Gathers memory information for one CollectTask and returns it as a CollectResult.
 */
package kd.bos.monitor.objmem;

public interface MemInfoCollector {

	CollectResult getMemInfo(CollectTask task);
}
