package kd.bos.algox.flink.jobman;

import kd.bos.algox.jobman.JobMan;

/**
 * The job manager of AlgoX on Flink: JobMan's waiting polls the Flink cluster client.
 */
public class FlinkJobMan extends JobMan {
}
