/*
 * Shared state of one job: its name, the sinks registered by output calls, and the parallelism to
 * run with.
 */
package kd.bos.algox.core;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.util.ConfigurationUtil;

public class JobContext implements Serializable {

    private static final long serialVersionUID = -8226824357413890218L;

    private String jobName;
    /**
     * Filled only by registerDataSink and emptied only by clear; order follows the output calls.
     */
    private final List<DataSinkX> sinks = new ArrayList<>();
    /**
     * Read from configuration when the context is created, falling back to 4 when the key yields
     * no value; setParallelism overrides it.
     */
    private int parallelism = ConfigurationUtil.getInteger("algox.client.job.parallelism", 4);

    public void registerDataSink(DataSinkX dataSink) {
        this.sinks.add(dataSink);
    }

    public List<DataSinkX> getDataSinks() {
        // Returns a snapshot, so later registrations or clear do not change a list already handed
        // out.
        return ImmutableList.copyOf(sinks);
    }

    public int getParallelism() {
        return parallelism;
    }

    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }

    public void clear(){
        this.sinks.clear();
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobName() {
        return jobName;
    }

}
