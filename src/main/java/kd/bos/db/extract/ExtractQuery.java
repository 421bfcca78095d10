/*
 * Serializable contract whose query() runs a query and returns a ResultSet.
 */
package kd.bos.db.extract;

import java.io.Serializable;
import java.sql.ResultSet;

public interface ExtractQuery extends Serializable {
    ResultSet query();
}
