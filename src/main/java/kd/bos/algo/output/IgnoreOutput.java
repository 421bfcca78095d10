/*
 * An output that carries no row metadata; getRowMeta() always returns null.
 */
package kd.bos.algo.output;

import kd.bos.algo.RowMeta;

public class IgnoreOutput extends AbstractOutput {
    private static final long serialVersionUID = -8243490362931246513L;

    @Override
    public RowMeta getRowMeta() {
        return null;
    }
}
