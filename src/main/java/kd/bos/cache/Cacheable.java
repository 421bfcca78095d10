package kd.bos.cache;

import java.util.List;

/**
 * Switching between pipelined and single mode for cache operations.
 * In pipelined mode operations are collected and submitted together by `syncAndReturn`.
 */
public interface Cacheable {
    /**
     * Switch to pipelined mode.
     */
    void pipelinedMode();

    /**
     * Counterpart of pipelinedMode: operations are sent one at a time again.
     */
    void singleMode();

    /**
     * Commit the collected cache operations.
     *
     * @return the results of the operations
     */
    List<Object> syncAndReturn();
}
