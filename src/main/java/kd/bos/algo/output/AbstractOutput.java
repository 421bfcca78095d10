package kd.bos.algo.output;

import kd.bos.algo.Output;

/**
 * Base of the outputs; a single parallel output is written by one task only.
 */
public abstract class AbstractOutput implements Output {
    private static final long serialVersionUID = 1L;
    private boolean singleParallel;

    @Override
    public boolean isSingleParallel() {
        return singleParallel;
    }

    public void setSingleParallel(boolean singleParallel) {
        this.singleParallel = singleParallel;
    }
}
