/*
 * Turns each row of a JDBC result set into a QuickRow whose Values array holds one value per
 * column of the table schema, in schema order. The constructor builds one ConverterPair per schema
 * column, with a field reader chosen by the column's CLR type. handle then walks the result set
 * and asks pair i for JDBC column i+1, decoding columns flagged as encrypted. SQL failures are
 * rethrown as KDException with the SQL error code.
 */
package kd.bos.orm.dataentity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.ResultSetHandler;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datamanager.QuickRow;

public class QuickRowSetCallBack implements ResultSetHandler<List<QuickRow>> {
	private ConverterPair[] converters;

	public QuickRowSetCallBack(DbMetadataTable tableSchema) {
		this.converters = getConverters(tableSchema);
	}

	@Override
	public List<QuickRow> handle(ResultSet rs) throws SQLException {
		List<QuickRow> rows = new ArrayList<>();
		try {
			int columnCount = converters.length;
			while (rs.next()) {
				QuickRow row = new QuickRow();
				row.Values = new Object[columnCount];
				// JDBC columns are 1-based and converters are 0-based, so the query's select list
				// must match the schema in count and order; for example, JDBC column 1 is read by
				// converters[0].
				for (int i = 1; i <= columnCount; i++) {
					row.Values[i-1] = converters[i-1].get(rs,i);
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQL,
					new Object[] { String.format("Error:%s", e.getMessage()) });
		}
		return rows;
	}

	private ConverterPair[] getConverters(DbMetadataTable tableSchema) {
		ConverterPair[] pairs = new ConverterPair[tableSchema.getColumns()
				.size()];
		int i = 0;
		for (DbMetadataColumn column : tableSchema.getColumns()) {
			ConverterPair pair = new ConverterPair();
			pair.column = column;
			pair.fieldReader = FieldReaders.get(column.getClrType());
			pairs[i++] = pair;
		}
		return pairs;
	}

	private static final class ConverterPair {
		public Object get(ResultSet rs, int colIndex) {
			try {
				// For an encrypted column, a null read stays null. Any other value is turned into
				// a string and passed to Encrypters.decode.
				if (column.getEncrypt()) {
					Object value = fieldReader.get(rs,column.getDbType(), colIndex);
					if(value == null){
						return null;
					} else {
						return Encrypters.decode(String.valueOf(value));
					}
				} else {
					return fieldReader.get(rs,column.getDbType(), colIndex);
				}
			} catch (SQLException e) {
				// The column name goes into the message, so a failed read points at the field that
				// could not be converted.
				throw new KDException(
						e,
						BosErrorCode.sQL,
						new Object[] { String.format(
								"Error:%s%s,%s",
								new Object[] {"字段值类型转换错误,字段名:",
										column.getName(),
										e.getMessage() }) });
			}
		}

		DbMetadataColumn column;
		IFieldReader fieldReader;
	}
}
