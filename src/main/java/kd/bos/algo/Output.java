/*
 * A serializable description of a data sink, exposing its RowMeta and whether it must run
 * single-parallel.
 */
package kd.bos.algo;

import java.io.Serializable;

public interface Output extends Serializable {
    RowMeta getRowMeta();

    /**
     * 如果设置为是单并发的，那在切分时要求并发数为1。
     * @return
     */
    boolean isSingleParallel();
}
