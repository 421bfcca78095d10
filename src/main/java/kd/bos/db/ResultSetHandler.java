/*
 * Callback that converts a JDBC ResultSet into a value of type T and may throw any exception.
 */
package kd.bos.db;

import java.sql.ResultSet;

/**
 * 处理 ResultSet 的接口
 */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
