/*
 * Picks the JDBC setter for a value from its Java type, or from a given type code.
 */
package kd.bos.xdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.xdb.ext.SelfSetParameter;

/**
 * Binds one parameter value to a prepared statement, 1-based.
 */
public class ParameterSetter {

    public static void set(PreparedStatement ps, Object value, int index) throws SQLException {
        if (value == null) {
            // A null with no type hint is bound as a VARCHAR null.
            ps.setNull(index, Types.VARCHAR);
        } else if (value instanceof SelfSetParameter) {
            ((SelfSetParameter) value).setValue(ps, index);
        } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                && !(value instanceof java.sql.Time) && !(value instanceof Timestamp)) {
            // A plain java.util.Date is bound as a Timestamp with the same milliseconds, e.g. 1500
            // ms stays 1500 ms. java.sql.Date, Time and Timestamp skip this and reach setObject
            // unchanged.
            ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
        } else {
            ps.setObject(index, value);
        }
    }

    /**
     * Types.OTHER leaves the JDBC type to the value; any other type code is passed to the driver.
     */
    public static void set(PreparedStatement ps, Object value, int index, int sqlType) throws SQLException {
        // Types.OTHER takes the untyped path, so null still becomes a VARCHAR null and a plain
        // Date still becomes a Timestamp. The typed branches below do no Date conversion.
        if (sqlType == Types.OTHER) {
            set(ps, value, index);
        } else if (value == null) {
            ps.setNull(index, sqlType);
        } else if (value instanceof SelfSetParameter) {
            ((SelfSetParameter) value).setValue(ps, index);
        } else {
            ps.setObject(index, value, sqlType);
        }
    }
}
