package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Closes JDBC objects after a query; a failure to close is ignored.
 */
public class SQLUtils {

	public static void cleanup(ResultSet rs, PreparedStatement ps, Connection con) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				// nothing to do
			}
		}
		cleanup(ps, con);
	}

	public static void cleanup(PreparedStatement ps, Connection con) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				// nothing to do
			}
		}
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				// nothing to do
			}
		}
	}
}
