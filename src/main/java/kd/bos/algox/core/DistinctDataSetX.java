/*
 * Marks its source for duplicate removal over the named columns, kept as column positions, and
 * leaves the row layout unchanged.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

public class DistinctDataSetX extends AbstractDataSetX {

    private int[] fieldIndexs;

    public DistinctDataSetX(JobContext context, DataSetX source, String... fields) {
        super(context, source);
        // With null fields the positions stay null, which is what getFieldIndexs then returns.
        if (fields != null) {
            init(fields);
        }
    }

    /**
     * Positions are looked up at construction, so the source layout must be computable here, and
     * names are matched as getFieldIndex resolves them.
     */
    private void init(String[] fields) {
        this.fieldIndexs = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            this.fieldIndexs[i] = getSource().getRowMeta().getFieldIndex(fields[i]);
        }
    }

    public int[] getFieldIndexs() {
        return fieldIndexs;
    }

    @Override
    protected RowMeta createRowMeta() {
        return getSource().getRowMeta();
    }

}
