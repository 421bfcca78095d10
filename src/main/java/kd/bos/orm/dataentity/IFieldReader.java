/*
 * Reads one column of the current row as a Java object, given the property's db type.
 */
package kd.bos.orm.dataentity;

import java.sql.ResultSet;
import java.sql.SQLException;

interface IFieldReader {
	Object get(ResultSet rs, int dbType, int colIndex) throws SQLException;
}
