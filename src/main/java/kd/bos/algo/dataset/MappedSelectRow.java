/*
 * Projection view over a source row, where positions and names of the new layout map to source
 * positions through two lookup tables supplied at construction. setRow points the view at the
 * current source row, so one instance can be reused while iterating. E.g. with fieldIndexIntMapper
 * [2, 0], get(0) returns the source row's third value and get(1) its first.
 */
package kd.bos.algo.dataset;

import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MappedSelectRow extends AbstractRow {

    private Row row;
    private RowMeta newRowMeta;
    /**
     * Maps a name or alias to a source-row position, so name lookups bypass the new metadata.
     */
    private Map<String, Integer> fieldIndexMapper;
    private int[] fieldIndexIntMapper;

    public MappedSelectRow(RowMeta newRowMeta, Map<String, Integer> fieldIndexMapper, int[] fieldIndexIntMapper) {
        this.newRowMeta = newRowMeta;
        this.fieldIndexMapper = fieldIndexMapper;
        this.fieldIndexIntMapper = fieldIndexIntMapper;
    }

    @Override
    public int size() {
        return newRowMeta.getFieldCount();
    }

    @Override
    public Object get(String nameOrAlias) {
        // Unlike AbstractRow.get(String), this always throws for an unknown name and resolves
        // through the map; the inherited get(field, false) still resolves through getRowMeta() and
        // the int mapper.
        Integer i = fieldIndexMapper.get(nameOrAlias);
        if (i == null)
            throw new AlgoException("Field " + nameOrAlias + " not found.");
        return row.get(i.intValue());
    }

    @Override
    public Object get(int index) {
        return row.get(fieldIndexIntMapper[index]);
    }
    
    @Override
	public Object[] values() {
	  return defaultConvertValues();
	}

	@Override
	public RowMeta getRowMeta() {
		return newRowMeta;
	}

	public void setRow(Row row) {
        this.row = row;
    }
}
