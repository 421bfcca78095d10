package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlObject;

/**
 * Base of every statement.
 */
public abstract class SqlStmt extends SqlObject {
}
