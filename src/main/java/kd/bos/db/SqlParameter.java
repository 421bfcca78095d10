/*
 * Holds one JDBC statement parameter: a name, a `java.sql.Types` code and a value. The typed
 * constructors turn a String value into the Java type that matches the column type. Any other
 * value must be one of the allowed classes, checked by matchValueType, which logs and throws
 * IllegalArgumentException on a mismatch. When a statement is bound, setValue(ps, index) passes
 * getValue() and dbType to ParameterSetter, so Booleans reach the driver as "1"/"0".
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.ext.SelfSetParameter;

public class SqlParameter implements SelfSetParameter {
	private static Log logger = LogFactory.getLog(SqlParameter.class);
	public static final int type_string = Types.VARCHAR;
	public static final int type_boolean = Types.BOOLEAN;
	public static final int type_byte = Types.TINYINT;
	public static final int type_short = Types.SMALLINT;
	public static final int type_int = Types.INTEGER;
	public static final int type_long = Types.BIGINT;
	public static final int type_decimal = Types.DECIMAL;
	public static final int type_timestamp  = Types.TIMESTAMP;
	public static final int type_other = Types.OTHER;
	private String name;
	/**
	 * Stays type_other when the no-argument constructor is used, unless setDbType changes it.
	 */
	private int dbType = type_other;
	private Object value;

	public SqlParameter() {
	}

	public SqlParameter(Object value) {
		this(getType(value == null ? null : value.getClass()), value);
	}

	public SqlParameter(Class<?> clsType, Object value) {
		this(getType(clsType), value);
	}

	public SqlParameter(int columnType, Object value) {
		this(null, columnType, value);
	}

	/**
	 * All other constructors end here, and the value is normalized before it is stored. Types with
	 * no case, such as VARCHAR, TIMESTAMP and OTHER, keep the value exactly as given, unchecked.
	 */
	public SqlParameter(String name, int columnType, Object value) {
		this.name = name;
		this.dbType = columnType;
		switch (columnType) {
		case java.sql.Types.BOOLEAN:
		case java.sql.Types.BIT:
			if (value instanceof String) {
				// "1" or any string Boolean.valueOf reads as true (case-insensitive "true")
				// becomes true; every other string, for example "yes", becomes false.
				value = "1".equals((String) value) || Boolean.valueOf((String) value);
			} else {
				matchValueType(name, "boolean", value, Boolean.TYPE, Boolean.class);
			}
			break;
		case java.sql.Types.TINYINT:
			if (value instanceof String) {
				// Parse failures propagate as NumberFormatException, for example "300", which is
				// outside the byte range.
				value = Byte.parseByte((String) value);
			} else {
				matchValueType(name, "byte", value, Byte.TYPE, Byte.class);
			}
			break;
		case java.sql.Types.BIGINT:
			if (value instanceof String) {
				value = Long.parseLong((String) value);
			} else {
				// An Integer passes the check but is stored as an Integer, not widened to Long.
				matchValueType(name, "bigint", value, Long.TYPE, Long.class,Integer.TYPE, Integer.class);
			}
			break;
		case java.sql.Types.DECIMAL:
		case java.sql.Types.DOUBLE:
		case java.sql.Types.NUMERIC:
			if (value instanceof String) {
				// DECIMAL and NUMERIC strings become Double, not BigDecimal, so "0.1" is stored as
				// a binary double.
				value = Double.parseDouble((String) value);
			} else {
				matchValueType(name, "double", value, Float.TYPE, Float.class, Integer.TYPE, Integer.class, Long.TYPE, Long.class, Double.TYPE, Double.class, BigDecimal.class);
			}
			break;
		case java.sql.Types.INTEGER:
			if (value instanceof String) {
				value = Integer.parseInt((String) value);
			} else {
				matchValueType(name, "integer", value, Short.TYPE, Short.class, Integer.TYPE, Integer.class);
			}
			break;
		case java.sql.Types.SMALLINT:
			if (value instanceof String) {
				value = Short.parseShort((String) value);
			} else {
				matchValueType(name, "short", value, Short.TYPE, Short.class);
			}
			break;
		case java.sql.Types.REAL:
		case java.sql.Types.FLOAT:
			if (value instanceof String) {
				value = Float.parseFloat((String) value);
			} else {
				matchValueType(name, "float", value, Float.TYPE, Float.class, Integer.TYPE, Integer.class, Long.TYPE, Long.class);
			}
			break;
		}

		this.value = value;
	}

	/**
	 * A null value passes. Otherwise the value's runtime class must equal one listed class
	 * exactly, so subclasses do not match. The message names the parameter (or nothing when the
	 * name is null), the expected tag and the value.
	 */
	private static void matchValueType(String name, String tag, Object value, Class<?>... matchClasses) {
		if (value != null) {
			Class<?> cls = value.getClass();
			boolean matched = false;
			for (Class<?> matchCls : matchClasses) {
				if (cls == matchCls)
					matched = true;
			}
			if (!matched) {
				String tipName = name == null ? "" : name;
				String msg = tipName + "要求参数类型" + tag + ", 实际传入值：" + value + " type=" + cls;
				IllegalArgumentException e = new IllegalArgumentException(msg);
				logger.error(e);
				throw e;
			}
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getDbType() {
		return dbType;
	}

	public Object getValue() {
		// For example, a stored true is returned as "1", so setValue(ps, i) binds a string rather
		// than a Boolean.
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "1" : "0";
		} else {
			return value;
		}
	}

	/**
	 * Uses the raw field, so a Boolean prints as "true"/"false" even though getValue returns
	 * "1"/"0".
	 */
	public String toString() {
		return String.valueOf(value);
	}

	/**
	 * Returns type_other whatever class is passed, so the value-only and class-based constructors
	 * match no switch case and keep the value as given.
	 */
	private static int getType(Class<?> clsType) {
		return type_other;
	}

	@Override
	public void setValue(PreparedStatement ps, int paramIndex) throws SQLException {
		ParameterSetter.set(ps, getValue(),paramIndex, dbType);
	}
}
