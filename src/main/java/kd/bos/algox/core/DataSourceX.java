/*
 * Root node of a tree: it has no source and reads its rows from one or more Inputs.
 */
package kd.bos.algox.core;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DataSourceX extends AbstractDataSetX {

    private Input[] inputs;

    public DataSourceX(JobContext context, Input... inputs) {
        // A null source leaves the source list empty, so this node must not call getSource.
        super(context, null);
        this.inputs = inputs;
    }

    @Override
    protected RowMeta createRowMeta() {
        // Only the first input is asked for the layout, so every input is expected to share it; an
        // empty array throws ArrayIndexOutOfBoundsException.
        return inputs[0].getRowMeta();
    }

    public Input[] getInputs() {
        return inputs;
    }

}
