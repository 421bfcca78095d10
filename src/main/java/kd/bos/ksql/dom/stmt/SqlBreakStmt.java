package kd.bos.ksql.dom.stmt;

/**
 * BREAK.
 */
public class SqlBreakStmt extends SqlStmt {
}
