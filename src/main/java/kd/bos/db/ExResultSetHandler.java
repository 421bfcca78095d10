/*
 * Handler variant that works on the Statement and Connection instead of a ResultSet.
 * handle(ResultSet) is final and always throws, so callers must invoke the three-argument form.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 尽量使用ResultSetHandler不支持Statement和Connection关闭后ResultSet自动关闭的操作<br>
 * 如果需要这么的功能请单独实现这个接口<br>
 */
@Deprecated
public abstract class ExResultSetHandler<T> implements ResultSetHandler<T> {

    @Override
    public final T handle(ResultSet rs) throws Exception {
        throw new UnsupportedOperationException("Use handle(PreparedStatement stmt, Connection conn) instead.");
    }

    public abstract T handle(boolean execute, Statement stmt, Connection conn) throws Exception;
}
