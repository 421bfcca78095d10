/*
 * Serializable job description pairing a runner class name with a parameter map; a null map
 * becomes an empty HashMap, so getParams never returns null.
 */
package kd.bos.algox.job;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AlgoxJob implements Serializable {

    private static final long serialVersionUID = 6970734748222910249L;
    private final String runnerClass;
    private final Map<String, Object> params;

    public AlgoxJob(String runnerClass) {
        this(runnerClass, null);
    }

    public AlgoxJob(String runnerClass, Map<String, Object> params) {
        this.runnerClass = runnerClass;
        // The caller's map is stored as is, not copied, so later changes to it show through
        // getParams.
        if (params == null) {
            params = new HashMap<>(1);
        }
        this.params = params;
    }

    public String getRunnerClass() {
        return runnerClass;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
