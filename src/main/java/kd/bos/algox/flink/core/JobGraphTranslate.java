/*
 * Compiles a job context into a Flink runtime job graph. An optimizer built from the given
 * configuration backs a FakeEnvironment, into which the context's data sinks are translated. The
 * optimized plan named after the job is then compiled by a JobGraphGenerator, and the graph is
 * marked to allow queued scheduling.
 */
package kd.bos.algox.flink.core;

import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.core.translate.Translate;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.optimizer.DataStatistics;
import org.apache.flink.optimizer.Optimizer;
import org.apache.flink.optimizer.costs.DefaultCostEstimator;
import org.apache.flink.optimizer.plan.OptimizedPlan;
import org.apache.flink.optimizer.plantranslate.JobGraphGenerator;
import org.apache.flink.runtime.jobgraph.JobGraph;

public class JobGraphTranslate {
    public static JobGraph translate(JobContext context, org.apache.flink.configuration.Configuration configuration){
        Optimizer optimizer = new Optimizer(
                new DataStatistics(),
                new DefaultCostEstimator(),
                configuration
        );
        FakeEnvironment env = new FakeEnvironment(optimizer);
        // Set before the sinks are translated and the plan is built, so the plan is built with the
        // context's parallelism.
        env.setParallelism(context.getParallelism());
        Translate.translate(env, context.getDataSinks());
        OptimizedPlan plan = env.getOptimizedPlan(context.getJobName());
        JobGraphGenerator jobGraphGenerator = new JobGraphGenerator(configuration);
        JobGraph jobGraph =  jobGraphGenerator.compileJobGraph(plan);
        jobGraph.setAllowQueuedScheduling(true);
        return jobGraph;
    }
}
