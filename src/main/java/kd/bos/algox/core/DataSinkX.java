/*
 * Pairs the final dataset of a tree with the Output that receives its rows, and records where it
 * was created.
 */
package kd.bos.algox.core;

import java.io.Serializable;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.util.AlgoXUtil;

public class DataSinkX implements Serializable {
    private static final long serialVersionUID = -4805236532840222788L;
    private DataSetX source;
    private Output output;
    private String location;

    public DataSinkX(DataSetX source, Output output) {
        this.source = source;
        this.output = output;
        // Records the call location the same way the dataset nodes do.
        this.location = AlgoXUtil.getCallLocationName(5);
    }

    public String getLocation() {
        return location;
    }

    public DataSetX getSource() {
        return source;
    }

    public Output getOutput() {
        return output;
    }

    /**
     * The layout comes from the output, not from source, so the two are not checked against each
     * other here.
     */
    public RowMeta getRowMeta() {
        return output.getRowMeta();
    }

}
