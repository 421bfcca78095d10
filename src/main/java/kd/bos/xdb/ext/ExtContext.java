/*
 * Holds, for one xdb call, the connection to run on, a parallel-work context and each statement
 * opened for that call, and keeps the active one per thread. ExtXDB.call installs it through
 * setCurrent and puts the prior one back afterwards, while ExtXDB's statement helper records
 * statements here until closeStatements.
 */
package kd.bos.xdb.ext;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.xdb.ParallelExecuteContext;

/**
 * The connection an xdb call runs on, the thread context for parallel work, and the statements
 * opened for it (closed by closeStatements).
 */
public class ExtContext {

    /**
     * One per thread; an empty entry means no ExtXDB.call is running on that thread.
     */
    private static final ThreadLocal<ExtContext> current = new ThreadLocal<>();

    private final DelegateConnection connection;
    private final ParallelExecuteContext parallelExecuteContext;
    private final List<Statement> statements = new ArrayList<>();

    public ExtContext(DelegateConnection connection, ParallelExecuteContext parallelExecuteContext) {
        this.connection = connection;
        this.parallelExecuteContext = parallelExecuteContext;
    }

    /**
     * The context of the ExtXDB.call running on this thread.
     */
    public static ExtContext current() {
        ExtContext ctx = current.get();
        if (ctx == null) {
            throw new IllegalStateException("No xdb context on this thread, run it in DB.callWithDBContext.");
        }
        return ctx;
    }

    /**
     * Returns the prior context so the caller can put it back; null removes the entry instead of
     * storing null.
     */
    static ExtContext setCurrent(ExtContext ctx) {
        ExtContext old = current.get();
        if (ctx == null) {
            current.remove();
        } else {
            current.set(ctx);
        }
        return old;
    }

    public DelegateConnection getConnection() {
        return connection;
    }

    public ParallelExecuteContext getParallelExecuteContext() {
        return parallelExecuteContext;
    }

    void addStatement(Statement stmt) {
        statements.add(stmt);
    }

    /**
     * Tries to close each statement even after one fails, empties the list either way, and
     * rethrows only the last failure.
     */
    public void closeStatements() throws SQLException {
        SQLException error = null;
        for (Statement stmt : statements) {
            try {
                if (!stmt.isClosed()) {
                    stmt.close();
                }
            } catch (SQLException e) {
                error = e;
            }
        }
        statements.clear();
        if (error != null) {
            throw error;
        }
    }
}
