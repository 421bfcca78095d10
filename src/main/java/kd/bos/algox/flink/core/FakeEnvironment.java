package kd.bos.algox.flink.core;

import org.apache.flink.api.common.JobExecutionResult;
import org.apache.flink.api.common.Plan;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.optimizer.Optimizer;
import org.apache.flink.optimizer.plan.OptimizedPlan;
import org.apache.flink.optimizer.plandump.PlanJSONDumpGenerator;

/**
 * Collects the translated data sets like any environment, but executes nothing: the program plan
 * is only optimized, so that a JobGraph can be compiled from it and submitted elsewhere.
 */
public class FakeEnvironment extends ExecutionEnvironment {
    private Optimizer optimizer;

    public FakeEnvironment(Optimizer optimizer) {
        this.optimizer = optimizer;
    }

    public OptimizedPlan getOptimizedPlan(String jobName) {
        Plan plan = createProgramPlan(jobName);
        return optimizer.compile(plan);
    }

    @Override
    public JobExecutionResult execute(String jobName) throws Exception {
        throw new UnsupportedOperationException("FakeEnvironment can't execute, compile the JobGraph of getOptimizedPlan instead.");
    }

    @Override
    public String getExecutionPlan() throws Exception {
        Plan plan = createProgramPlan("unnamed job", false);
        return new PlanJSONDumpGenerator().getOptimizerPlanAsJSON(optimizer.compile(plan));
    }

    @Override
    public void startNewSession() throws Exception {
    }
}
