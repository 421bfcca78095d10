/*
 * A row of untyped values backed by a plain Object array, read by index through typed getters that
 * convert on demand. Both constructors and setValues keep the given array without copying, and
 * values() hands it back, so the array is shared with callers. copy() gives a separate array.
 * toMap pairs each value with the alias at the same position of a RowMeta.
 */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowFeature;
import kd.bos.algo.RowMeta;

public final class RowX implements RowFeature, Serializable {
	private static final long serialVersionUID = -1553549880415022925L;
	private Object[] values;
	
	/**
	 * All slots start as null.
	 */
	public RowX(int length) {
		this.values = new Object[length];
	}

	public RowX(Object[] values) {
		this.values = values;
	}
	
	public final void setValues(Object[] values) {
		this.values = values;
	}

	@Override
	public final Object get(int index) {
		// An index outside 0..size()-1 throws ArrayIndexOutOfBoundsException.
		return values[index];
	}
	
	public final void set(int index, Object value) {
		values[index] = value;
	}

	public final int size() {
		return values.length;
	}
	
	public final Object[] values() {
		return values;
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}

	/**
	 * Null stays null, and a value already of the target type comes back as is. Anything else goes
	 * through DataType.convertValue; the other getters follow the same pattern.
	 */
	public String getString(int index) {
		Object v = get(index);
		if (v == null) {
			return null;
		}
		if (v instanceof String) {
			return ((String) v);
		} else {
			return (String) DataType.convertValue(DataType.StringType, v);
		}
	}

	public Integer getInteger(int index) {
		Object v = get(index);
		if (v == null) {
			return null;
		}
		if (v instanceof Integer) {
			return ((Integer) v);
		} else {
			return (Integer) DataType.convertValue(DataType.IntegerType, v);
		}
	}

	public Long getLong(int index) {
		Object v = get(index);
		if (v == null) {
			return null;
		}
		if (v instanceof Long) {
			return ((Long) v);
		} else {
			return (Long) DataType.convertValue(DataType.LongType, v);
		}
	}

	public Boolean getBoolean(int index) {
		Object v = get(index);
		if (v == null) {
			return null;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v);
		} else {
			return (Boolean) DataType.convertValue(DataType.BooleanType, v);
		}
	}

	public BigDecimal getBigDecimal(int index) {
		Object v = get(index);
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v);
		} else {
			return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
		}
	}

	public Double getDouble(int index) {
		Object v = get(index);
		if (v == null) {
			return null;
		}
		if (v instanceof Double) {
			return ((Double) v);
		} else {
			return (Double) DataType.convertValue(DataType.DoubleType, v);
		}
	}

	public Date getDate(int index) {
		Object v = get(index);
		if (v == null) {
			return null;
		}
		// A Timestamp is a Date, so getDate returns it unconverted.
		if (v instanceof Date) {
			return ((Date) v);
		} else {
			return (Date) DataType.convertValue(DataType.DateType, v);
		}
	}

	public Timestamp getTimestamp(int index) {
		Object v = get(index);
		if (v == null) {
			return null;
		}
		if (v instanceof Timestamp) {
			return ((Timestamp) v);
		} else {
			return (Timestamp) DataType.convertValue(DataType.TimestampType, v);
		}
	}
	
	/**
	 * Keys are the rowMeta aliases at each value's position, so rowMeta needs at least
	 * values.length fields. A supplied map is not cleared first, so a key x left from an earlier
	 * row stays when the current meta lacks x.
	 */
	public Map<String, Object> toMap(RowMeta rowMeta, Map<String, Object> reuse) {
		if (reuse == null) {
			reuse = new HashMap<String, Object>(rowMeta.getFieldCount());
		}
		for (int i = 0; i < values.length; i++) {
			reuse.put(rowMeta.getFieldAlias(i), values[i]);
		}
		return reuse;
	}

	public RowX copy() {
		// The copy is shallow: the new array holds the same element references.
		Object[] copy = Arrays.copyOf(values, values.length);
		return new RowX(copy);
	}
}
