/*
 * Registry of column readers keyed by Java property type, filled once in the static block and
 * looked up through get. Primitive and boxed forms of a type share one reader. All three date
 * types read through getTimestamp, so date properties receive Timestamp values.
 */
package kd.bos.orm.dataentity;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class FieldReaders {
	/**
	 * Filled only in the static block below; get only reads it.
	 */
	private final static Map<Class, IFieldReader> readers = new HashMap();

	static {
		IFieldReader shortFieldReader = new IFieldReader() {
			public Object get(ResultSet rs, int dbType, int colIndex) throws SQLException {
				return rs.getShort(colIndex);
			}
		};
		readers.put(Short.TYPE, shortFieldReader);
		readers.put(Short.class, shortFieldReader);

		IFieldReader intFieldReader = new IFieldReader() {
			public Object get(ResultSet rs, int dbType, int colIndex) throws SQLException {
				return rs.getInt(colIndex);
			}
		};
		readers.put(Integer.TYPE, intFieldReader);
		readers.put(Integer.class, intFieldReader);

		IFieldReader longFieldReader = new IFieldReader() {
			public Object get(ResultSet rs, int dbType, int colIndex) throws SQLException {
				return rs.getLong(colIndex);
			}
		};
		readers.put(Long.TYPE, longFieldReader);
		readers.put(Long.class, longFieldReader);

		readers.put(String.class, new IFieldReader() {
			public Object get(ResultSet rs, int dbType, int colIndex) throws SQLException {
				String str = rs.getString(colIndex);
				// A value that is exactly one space is returned as an empty string; other
				// whitespace is returned unchanged, and SQL NULL stays null.
				if (" ".equals(str)) {
					str = "";
				}
				return str;
			}
		});
		IFieldReader boolFieldReader = new IFieldReader() {
			public Object get(ResultSet rs, int dbType, int colIndex) throws SQLException {
				// When the property's db type is 1, the column is read as text and only the string
				// "1" counts as true ("0", "Y" or NULL give false); otherwise the driver's
				// getBoolean conversion is used.
				if (dbType == 1) {
					return "1".equals(rs.getString(colIndex));
				}
				return rs.getBoolean(colIndex);
			}
		};
		readers.put(Boolean.TYPE, boolFieldReader);
		readers.put(Boolean.class, boolFieldReader);
		
		readers.put(BigDecimal.class, new IFieldReader() {
			public Object get(ResultSet rs, int dbType, int colIndex) throws SQLException {
				return rs.getBigDecimal(colIndex);
			}
		});
		
		// java.util.Date properties get a Timestamp, which is a subclass of java.util.Date, so the
		// value stays assignable.
		readers.put(java.util.Date.class, new IFieldReader() {
			public Object get(ResultSet rs, int dbType, int colIndex) throws SQLException {
				return rs.getTimestamp(colIndex);
			}
		});
		
		readers.put(java.sql.Date.class, new IFieldReader() {
			public Object get(ResultSet rs, int dbType, int colIndex) throws SQLException {
				return rs.getTimestamp(colIndex);
			}
		});

		readers.put(Timestamp.class, new IFieldReader() {
			public Object get(ResultSet rs, int dbType, int colIndex) throws SQLException {
				return rs.getTimestamp(colIndex);
			}
		});
	}

	/**
	 * Lookup is by exact class, so a subclass of a registered type is not found; an unregistered
	 * type raises a RuntimeException naming the class.
	 */
	public static IFieldReader get(Class<?> clasz) {
		IFieldReader fieldreader = readers.get(clasz);
		if (fieldreader == null)
			throw new RuntimeException("不支持的属性类型：" + clasz.getName());
		return fieldreader;
	}
}
