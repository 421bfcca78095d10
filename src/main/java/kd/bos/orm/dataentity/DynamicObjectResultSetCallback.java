/*
 * Turns a JDBC result set into a list of entity objects. handle reads the column metadata once,
 * then either builds a temporary dynamic type from the columns (createDtFromDb) or matches the
 * columns to the given type's simple properties by name or alias (getConverters). Both paths yield
 * one ConverterPair per column, holding the target property and the reader chosen from that
 * property's Java type. Each row then becomes a new instance, filled column by column through
 * those pairs inside beginInit/endInit. The filled instance is added to a collection that is
 * itself held in init mode while filling.
 */
package kd.bos.orm.dataentity;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityCollection;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class DynamicObjectResultSetCallback<T> implements ResultSetHandler<List<T>> {
	/**
	 * Entity type that rows are mapped to. When it is null at the first handle call, it is
	 * replaced by a type built from the columns, and later calls on the same instance reuse that
	 * type through the name-matching path.
	 */
	private IDataEntityType dt;
	
	public DynamicObjectResultSetCallback() {}

	public DynamicObjectResultSetCallback(IDataEntityType dt) {
		this.dt = dt;
	}
	
	public List<T> handle(ResultSet rs) throws Exception {
		try(TraceSpan ts = kd.bos.trace.Tracer.create(this.getClass().getSimpleName(),"handle")){
			ResultSetMetaData resultSetMetaData = rs.getMetaData();
			int fieldCount = resultSetMetaData.getColumnCount();
			RefObject<ConverterPair[]> refProperties = new RefObject<>();
			if (dt == null) {
				dt = createDtFromDb(resultSetMetaData, refProperties);
			} else {
				refProperties.argvalue = getConverters(resultSetMetaData, dt);
			}

			List<T> result;
			// A DynamicObjectType gets a DynamicObjectCollection bound to that type; any other
			// type gets a plain DataEntityCollection.
			if (dt instanceof DynamicObjectType) {
				result = (List) new DynamicObjectCollection((DynamicObjectType)dt, null);
			} else {
				result = new DataEntityCollection();
			}

			ConverterPair[] converterPairs = refProperties.argvalue;
			((ISupportInitialize)result).beginInit();
			while (rs.next()) {
				T entity = (T)dt.createInstance();
				ISupportInitialize initializable = ((entity instanceof ISupportInitialize) ? (ISupportInitialize) entity : null);
				if (initializable != null) {
					initializable.beginInit();
				}

				// JDBC columns are 1-based while converterPairs is 0-based, so column i uses pair
				// i-1.
				for (int i = 1; i <= fieldCount; ++i) {
					ConverterPair pair = converterPairs[i - 1];
					Object obj = pair.get(rs, i);
	                // A null read leaves the property as createInstance set it. The int, long,
	                // short and boolean readers return 0 or false for SQL NULL, so only object
	                // reads such as strings, decimals and timestamps can be skipped here.
	                if (obj != null) {
	                    pair.property.setValueFast(entity, obj);
	                }
				}

				if (initializable != null) {
					initializable.endInit();
				}
				result.add(entity);
			}
			((ISupportInitialize)result).endInit();
			return result;
		}catch (java.sql.SQLException e) {
			throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
		}
	}

	/**
	 * Builds a throwaway DynamicObjectType named tempObject with one simple property per column,
	 * and fills refProperties with the matching pairs in column order.
	 */
	private static IDataEntityType createDtFromDb(ResultSetMetaData resultSetMetaData, RefObject<ConverterPair[]> refProperties) {
		DynamicObjectType dt = new DynamicObjectType("tempObject");
		try {
			int fieldCount = resultSetMetaData.getColumnCount();
			refProperties.argvalue = new ConverterPair[fieldCount];
			for (int i = 1; i <= fieldCount; ++i) {
				String fieldName = resultSetMetaData.getColumnName(i);
				// Blank or repeated column names fall back to Property plus the 1-based index,
				// e.g. a second column also labelled id becomes Property2, so it does not clash
				// with the first id.
				if ((fieldName.isEmpty()) || (dt.getProperties().containsKey(fieldName))) {
					fieldName = "Property" + i;
				}

				Class<?> propertyType = null;
				// Integer-valued decimals (scale 0, e.g. NUMERIC(18,0)) are read as Long; a
				// decimal column with scale 2 keeps the BigDecimal class the driver reports.
				if (BigDecimal.class.getName().equals(resultSetMetaData.getColumnClassName(i))
						&& resultSetMetaData.getScale(i) == 0) {
					propertyType = Long.class;
				} else {
					propertyType = Class.forName(resultSetMetaData.getColumnClassName(i));
					// CLOB columns are exposed as String so the String reader applies.
					if (Clob.class.isAssignableFrom(propertyType))
						propertyType = String.class;
				}
				DynamicSimpleProperty property = new DynamicSimpleProperty(fieldName, propertyType, null);

				ISimpleProperty sp = (ISimpleProperty)dt.registerSimpleProperty(property);
				ConverterPair pair = new ConverterPair();
				pair.property = sp;
				// FieldReaders.get throws for a type without a reader, e.g. a byte array column;
				// the catch below wraps that RuntimeException as a KDException.
				pair.fieldReader = FieldReaders.get(sp.getPropertyType());
				refProperties.argvalue[i-1] = pair;
			}

		} catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
        }
		return dt;
	}

	/**
	 * Matches columns to existing properties case-insensitively, keyed by both the lower-cased
	 * name and any non-blank lower-cased alias, so a column FNUMBER matches a property whose alias
	 * is fnumber.
	 */
	private ConverterPair[] getConverters(ResultSetMetaData resultSetMetaData, IDataEntityType dt) {
		ISimpleProperty sp = null;
		Map<String, ISimpleProperty> propertyMap = new HashMap();
		for (ISimpleProperty property : dt.getProperties().getSimpleProperties(true)) {
			propertyMap.put(property.getName().toLowerCase(), property);
			 String alias = property.getAlias();
			 if (!StringUtils.isBlank(alias)) {
				 propertyMap.put(alias.toLowerCase(), property);
			 }
		}

		try {
			int fieldCount = resultSetMetaData.getColumnCount();
			ConverterPair[] pairs = new ConverterPair[fieldCount];
			for (int i = 1; i <= fieldCount; ++i) {
				// Every result-set column is expected to match some property name or alias; the
				// reader is then picked from that property's Java type.
				sp = propertyMap.get(resultSetMetaData.getColumnName(i).toLowerCase());
				ConverterPair fieldreader = new ConverterPair();
				fieldreader.property = sp;
				fieldreader.fieldReader = FieldReaders.get(sp.getPropertyType());
				pairs[i-1] = fieldreader;
			}
			return pairs;
		} catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
        }
	}
	
	/**
	 * Pairs a target property with the reader for its type. get passes the property's db type to
	 * the reader, so readers such as the boolean one can branch on it, and it puts the property
	 * name in the error when a read fails.
	 */
	private final static class ConverterPair {
		ISimpleProperty property;
        IFieldReader fieldReader;

        public ConverterPair() {}

        public Object get(ResultSet rs, int colIndex) {
            try {
                return this.fieldReader.get(rs, this.property.getDbType(), colIndex);
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s%s,%s", "字段值类型转换错误,字段名:", this.property.getName(), e.getMessage())});
            }
        }
	}
}
