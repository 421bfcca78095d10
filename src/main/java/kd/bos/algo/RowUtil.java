package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.RowX;

public class RowUtil {

    /**
     * @param row -
     * @return the object array of the row.
     */
    public static Object[] toArray(Row row) {
        // Every method here casts to AbstractRow and fails with ClassCastException for any other
        // Row implementation.
        return ((AbstractRow)row).values();
    }

    public static Row persist(Row row) {
        return ((AbstractRow)row).persist();
    }

    /**
     * Unlike RowMeta.toMap, values are put as stored, without DataType conversion.
     */
    public static Map<String, Object> toMap(Row row) {
        HashMap<String, Object> map = new HashMap<>();

        Field[] fields = ((AbstractRow)row).getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++) {
            map.put(fields[i].getAlias(), row.get(i));
        }
        return map;
    }

    /**
     * Converts the row values according to the given meta.
     *
     * @param rowMeta data types
     * @param rowX row
     * @return rowX
     */
    public static RowX convert(RowMeta rowMeta, RowX rowX) {
        // The loop runs over rowX's size, so rowMeta needs at least that many fields. The input
        // row is left unchanged and a new RowX is returned.
        int size = rowX.size();
        RowX result = new RowX(size);
        for (int i = 0; i < size; i++) {
            result.set(i, rowMeta.getDataType(i).convertValue(rowX.get(i)));
        }
        return result;
    }

}
