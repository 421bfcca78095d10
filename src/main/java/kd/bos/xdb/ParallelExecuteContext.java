package kd.bos.xdb;

/**
 * Carries the caller's thread context to the worker threads of a parallel execution: init on the
 * caller, setup and clear on each worker.
 */
public interface ParallelExecuteContext {

    void init();

    void setup();

    void clear();
}
