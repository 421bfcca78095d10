/*
 * Base for row views: subclasses supply positional get(int), size(), values() and getRowMeta(),
 * and this class builds name lookup, typed getters, snapshots and printing on top of them. A field
 * name is first turned into a position through the row metadata. Each typed getter then reads the
 * raw value and returns null unchanged. It returns the value directly when it already has the
 * wanted Java type, and otherwise passes it to DataType.convertValue with the target type and
 * casts the result. persist turns any row into an array-backed snapshot built from values().
 */
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row, Serializable {

	private static final long serialVersionUID = 1952494707735336912L;

	@Override
	public Object get(String field) {
		// Lookups through this overload always throw for an unknown field; call get(field, false)
		// to get null instead.
		return this.get(field, true);
	}

	public Object get(String field, boolean exception) {
		// Any negative index is treated as an unknown field, e.g. looking up "amt" in a row whose
		// metadata has only [id, name] throws, or returns null when exception is false.
		int index = this.getRowMeta().getFieldIndex(field);
		if (index < 0) {
			if (exception)
				throw new AlgoException("Field " + field + " not found.");
			else
				return null;
		} else {
			return get(index);
		}
	}

	@Override
    public String getString(int index) {
        // Every typed getter follows the same steps: null stays null, a value already of the
        // target class skips conversion, and anything else goes through DataType.convertValue.
        Object v = this.get(index);
        if (v == null)
            return null;
        if (v instanceof String)
            return (String) v;
        return (String) DataType.convertValue(DataType.StringType, v);
    }

	@Override
	public String getString(String field) {
		// Goes through get(String), so an unknown field throws before any conversion, while a
		// known field holding null yields null rather than a converted default.
		Object v = this.get(field);
		if (v == null)
			return null;
		if (v instanceof String)
			return (String) v;
		return (String) DataType.convertValue(DataType.StringType, v);
	}

	@Override
    public Integer getInteger(int index) {
        Object v = this.get(index);
        if (v == null)
            return null;
        if (v instanceof Integer)
            return (Integer) v;
        return (Integer) DataType.convertValue(DataType.IntegerType, v);
    }

	@Override
	public Integer getInteger(String field) {
		Object v = this.get(field);
		if (v == null)
			return null;
		if (v instanceof Integer)
			return (Integer) v;
		return (Integer) DataType.convertValue(DataType.IntegerType, v);
	}

	@Override
    public Long getLong(int index) {
        Object v = this.get(index);
        if (v == null)
            return null;
        if (v instanceof Long)
            return (Long) v;
        return (Long) DataType.convertValue(DataType.LongType, v);
    }

	@Override
	public Long getLong(String field) {
		Object v = this.get(field);
		if (v == null)
			return null;
		if (v instanceof Long)
			return (Long) v;
		return (Long) DataType.convertValue(DataType.LongType, v);
	}

	@Override
    public Boolean getBoolean(int index) {
        Object v = this.get(index);
        if (v == null)
            return null;
        if (v instanceof Boolean)
            return (Boolean) v;
        return (Boolean) DataType.convertValue(DataType.BooleanType, v);
    }

	@Override
	public Boolean getBoolean(String field) {
		Object v = this.get(field);
		if (v == null)
			return null;
		if (v instanceof Boolean)
			return (Boolean) v;
		return (Boolean) DataType.convertValue(DataType.BooleanType, v);
	}

	@Override
    public BigDecimal getBigDecimal(int index) {
        Object v = this.get(index);
        if (v == null)
            return null;
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
    }

	@Override
	public BigDecimal getBigDecimal(String field) {
		Object v = this.get(field);
		if (v == null)
			return null;
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
	}

	@Override
    public Double getDouble(int index) {
        Object v = this.get(index);
        if (v == null)
            return null;
        if (v instanceof Double)
            return (Double) v;
        return (Double) DataType.convertValue(DataType.DoubleType, v);
    }

	@Override
	public Double getDouble(String field) {
		Object v = this.get(field);
		if (v == null)
			return null;
		if (v instanceof Double)
			return (Double) v;
		return (Double) DataType.convertValue(DataType.DoubleType, v);
	}

	@Override
    public Date getDate(int index) {
        Object v = this.get(index);
        if (v == null)
            return null;
        // java.sql.Timestamp is a subclass of Date, so a stored Timestamp is returned as is here
        // without conversion.
        if (v instanceof Date)
            return (Date) v;
        return (Date) DataType.convertValue(DataType.DateType, v);
    }

	@Override
	public Date getDate(String field) {
		Object v = this.get(field);
		if (v == null)
			return null;
		if (v instanceof Date)
			return (Date) v;
		return (Date) DataType.convertValue(DataType.DateType, v);
	}

	@Override
    public Timestamp getTimestamp(int index) {
        Object v = this.get(index);
        if (v == null)
            return null;
        // A plain java.util.Date is not a Timestamp, so it is sent to DataType.convertValue rather
        // than returned directly.
        if (v instanceof Timestamp)
            return (Timestamp) v;
        return (Timestamp) DataType.convertValue(DataType.TimestampType, v);
    }

	@Override
	public Timestamp getTimestamp(String field) {
		Object v = this.get(field);
		if (v == null)
			return null;
		if (v instanceof Timestamp)
			return (Timestamp) v;
		return (Timestamp) DataType.convertValue(DataType.TimestampType, v);
	}
	

	/**
	 * persist and toString both rely on this array; implementations either return their own
	 * backing array or build a fresh one through defaultConvertValues.
	 */
	public abstract Object[] values();
	
	public abstract RowMeta getRowMeta();

	/**
	 * Builds a new array by calling get(i) for positions 0 to size()-1, so derived rows evaluate
	 * each field once at call time and the array records the row's state at that moment.
	 */
	protected Object[] defaultConvertValues() {
		int len = this.size();
		Object[] values = new Object[len];
		for (int i = 0; i < len; i++)
			values[i] = this.get(i);
		return values;
	}
	
	/**
	 * Rows already of type PersistedRow come back unchanged; any other row is copied from values()
	 * into a PersistedArrayRow with needConvert false, so the snapshot keeps exactly the objects
	 * get(i) produced.
	 */
	public AbstractRow persist() {
		if (this instanceof PersistedRow)
			return this;
		else 
			return (AbstractRow) RowFactory.createPersistedRow(this.getRowMeta(), this.values() , false);
	}
	
	@Override
	public String toString() {
		return Arrays.toString(this.values());
	}
}
