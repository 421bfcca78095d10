package kd.bos.algox.job;

import java.util.Map;

/**
 * Contract for the algorithm a job executes; run is its only entry point.
 */
public interface AlgoxJobRunner {

    /**
     * 执行算法的入口。
     * @param params 作业参数
     * @param options 运行选项
     */
    void run(Map<String, Object> params, Map<String, Object> options);
}
