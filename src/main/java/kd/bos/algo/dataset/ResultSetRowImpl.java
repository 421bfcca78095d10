/*
 * Row view over the current position of a JDBC ResultSet: each get reads the column straight from
 * the result set, so values follow the cursor when it moves. The per-field type ordinals taken
 * from the metadata at construction choose which ResultSet getter is used. SQLExceptions are
 * rethrown as AlgoException. values() and toString reread every column, and persist copies them
 * into an array row so they survive cursor movement.
 */
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;

class ResultSetRowImpl extends AbstractRow implements Serializable {

    private static final long serialVersionUID = -1553549880415022925L;
    private final RowMeta rowMeta;
    private final ResultSet rs;
    private final int[] dataTypeOrdinals;

    public ResultSetRowImpl(RowMeta rowMeta, ResultSet rs) {
        // Ordinals are captured once, and size is their count, so later metadata changes do not
        // affect this row.
        this.dataTypeOrdinals = rowMeta.getDataTypeOrdinals();
        this.rowMeta = rowMeta;
        this.rs = rs;
    }

    @Override
    public Object get(int index) {
        try {
            // Field positions start at 0 while JDBC columns start at 1, e.g. get(2) on a field
            // with ordinal 3 calls rs.getLong(3).
            return getObject(rs, dataTypeOrdinals[index], index);
        } catch (SQLException e) {
            throw new AlgoException(e);
        }
    }

    @Override
    public int size() {
        return dataTypeOrdinals.length;
    }
    
	@Override
	public Object[] values() {
		return defaultConvertValues();
	}

    @Override
    public String toString() {
        return Arrays.toString(values());
    }

    /**
     * Unlike jdbc, index here starts from 0.
     */
    private Object getObject(ResultSet rs, int ordinal, int index) throws SQLException {
        switch (ordinal) {
            case 0: // boolean
                // The boolean, int, long and double getters return primitives that are boxed here;
                // under JDBC rules an SQL NULL in these columns comes back as false or 0 rather
                // than null.
                return rs.getBoolean(index + 1);
            case 1: // string
                return rs.getString(index + 1);
            case 2: // int
                return rs.getInt(index + 1);
            case 3: // long
                return rs.getLong(index + 1);
            case 4: // double
                return rs.getDouble(index + 1);
            case 5: // big dec
                return rs.getBigDecimal(index + 1);
            case 6: // date
                return rs.getDate(index + 1);
            case 7: // timestamp
                return rs.getTimestamp(index + 1);
            // Any other ordinal raises UnsupportedOperationException, which get does not catch or
            // wrap.
            default:
                throw new UnsupportedOperationException("Unimplement for date type :" + ordinal);
        }
    }

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
