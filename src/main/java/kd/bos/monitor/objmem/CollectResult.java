/*
 * Carries either an error message or a list of per-class memory entries; each constructor sets
 * only one of them.
 */
package kd.bos.monitor.objmem;

import java.util.List;

public class CollectResult {
    public String error;
    public List<Meminfo> list;

    public CollectResult(String error) {
        this.error = error;
    }

    public CollectResult(List<Meminfo> list) {
        this.list = list;
    }
}
