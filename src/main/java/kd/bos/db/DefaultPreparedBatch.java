package kd.bos.db;

import java.sql.PreparedStatement;

/**
 * Base for PreparedBatch implementations, holding the JDBC statement given at construction for
 * subclasses and callers to reach.
 */
abstract class DefaultPreparedBatch implements PreparedBatch {
    private PreparedStatement ps;

    public DefaultPreparedBatch(PreparedStatement ps) {
        this.ps = ps;
    }

    public PreparedStatement getPreparedStatement() {
        return this.ps;
    }

}
