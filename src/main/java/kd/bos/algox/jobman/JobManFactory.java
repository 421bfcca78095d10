/*
 * Holds one process-wide JobMan created by reflection from a fixed implementation class when this
 * class initializes; getJobMan returns that same instance on every call.
 */
package kd.bos.algox.jobman;

import kd.bos.algo.AlgoException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JobManFactory {

    private static Log log = LogFactory.getLog(JobManFactory.class);
    private static JobMan instance = createInstance();

    public static JobMan getJobMan() {
        return instance;
    }

    private static JobMan createInstance() {
        try {
            Class<?> clz = Class.forName("kd.bos.algox.flink.jobman.FlinkJobMan");
            return (JobMan)clz.newInstance();
        }
        catch (Throwable t) {
            log.error("Can't initialize algox jobman.", t);
            throw new AlgoException("Can't initialize algox jobman.", t);
        }
    }

}
