/*
 * Supplies a freshly obtained connection on every call instead of reusing one.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 每次都全新获取一条连接
 *
 */
public interface ParallelConnectionSupplier {
    Connection getConnection() throws SQLException;
}
