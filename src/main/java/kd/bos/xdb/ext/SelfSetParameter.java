package kd.bos.xdb.ext;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 自定义扩展，参考PreparedStatement设置预编译参数
 * Sets its own value on a prepared statement at the given parameter index.
 */
public interface SelfSetParameter extends Serializable {
    /**
     * The index follows PreparedStatement numbering, starting at 1.
     */
    void setValue(PreparedStatement stmt, int index) throws SQLException;
}
