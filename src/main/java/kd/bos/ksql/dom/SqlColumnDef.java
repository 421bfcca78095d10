package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * A column of CREATE TABLE / ALTER TABLE.
 */
public class SqlColumnDef extends SqlObject {
    public String name;
    public String dataType;
    public int length;
    public int precision;
    public int scale;
    /** null when neither NULL nor NOT NULL was written. */
    public Boolean allowNull;
    public boolean autoIncrement;
    public boolean isPrimaryKey;
    public boolean isUnique;
    public SqlExpr defaultValueExpr;
    public SqlExpr checkExpr;
    public String containtName;
}
