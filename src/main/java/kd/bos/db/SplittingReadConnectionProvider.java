/*
 * Supplies a JDBC Connection; the DataSet query methods of DBImplBase take one as their srcp
 * argument.
 */
package kd.bos.db;

import java.sql.Connection;

public interface SplittingReadConnectionProvider {

    Connection getConnection();

}
