package kd.bos.ksql.formater;

import java.util.Iterator;
import java.util.List;
import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropIndexStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;

/**
 * Formats the KSQL statement tree as MySQL SQL, appending the text to the buffer inherited from
 * SQLFormater.
 */
public class MySQLFormater extends SQLFormater {
    static int tempColIndex = 1;
    static int tempTabIndex = 1;

    protected MySQLFormater() {
        super(null);
    }

    public MySQLFormater(StringBuffer buffer) {
        super(buffer);
    }

    @Override
    protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
        final String sql = "SHOW TABLES";
        this.buffer.append(sql);
    }

    @Override
    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
        final String sql = "SHOW COLUMNS FROM " + stmt.tableName;
        this.buffer.append(sql);
    }

    @Override
    protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException {
        // A procedure call is written as "CALL name (a, b)". An empty parameter list writes no
        // parentheses at all.
        buffer.append("CALL ");
        buffer.append(stmt.processName);
        if (stmt.paramList.size() != 0) {
            buffer.append(" (");

            boolean flag = false;
            for (Iterator iter = stmt.paramList.iterator(); iter.hasNext(); ) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlExpr expr = (SqlExpr) iter.next();
                formatExpr(expr);
                flag = true;
            }

            buffer.append(')');
        }
    }

    @Override
    protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
        // A name containing a space is wrapped in square brackets, and the type follows after one
        // space.
        if (column.name.indexOf(" ") >= 0) {
            buffer.append("[");
            buffer.append(column.name);
            buffer.append("] ");
        } else {
            buffer.append(column.name);
            buffer.append(" ");
        }

        // Maps the generic type names to MySQL column types. Any name not listed is copied through
        // as written. Length, precision and scale are taken from the column as they are.
        if (column.dataType.equalsIgnoreCase("BIGINT")) {
            buffer.append("BIGINT(20)");
        } else if (column.dataType.equalsIgnoreCase("BINARY")) {
            buffer.append("CHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("CHAR")) {
            buffer.append("CHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("DATETIME")) {
            buffer.append("DATETIME");
        } else if (column.dataType.equalsIgnoreCase("DECIMAL")) {
            buffer.append("DECIMAL (");
            buffer.append(column.precision);
            buffer.append(", ");
            buffer.append(column.scale);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("FLOAT")) {
            buffer.append("FLOAT");
        } else if (column.dataType.equalsIgnoreCase("IMAGE")) {
            buffer.append("LONGBLOB");
        } else if (column.dataType.equalsIgnoreCase("BLOB")) {
            buffer.append("LONGBLOB");
        } else if (column.dataType.equalsIgnoreCase("INT")) {
            buffer.append("INT");
        } else if (column.dataType.equalsIgnoreCase("NCHAR")) {
            buffer.append("CHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NTEXT")) {
            buffer.append("LONGTEXT");
        } else if (column.dataType.equalsIgnoreCase("NUMERIC")) {
            buffer.append("NUMERIC (");
            buffer.append(column.precision);
            buffer.append(", ");
            buffer.append(column.scale);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NVARCHAR")) {
            buffer.append("VARCHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("REAL")) {
            buffer.append("REAL");
        } else if (column.dataType.equalsIgnoreCase("TEXT")) {
            buffer.append("LONGTEXT");
        } else if (column.dataType.equalsIgnoreCase("TIMESTAMP")) {
            buffer.append("TIMESTAMP");
        } else if (column.dataType.equalsIgnoreCase("TIME")) {
            buffer.append("TIME");
        } else if (column.dataType.equalsIgnoreCase("DATE")) {
            buffer.append("DATE");
        } else if (column.dataType.equalsIgnoreCase("YEAR")) {
            buffer.append("YEAR");
        } else if (column.dataType.equalsIgnoreCase("VARCHAR")) {
            buffer.append("VARCHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
            buffer.append("TINYBLOB");
        } else if (column.dataType.equalsIgnoreCase("BLOB")) {
            buffer.append("LONGBLOB");
        } else if (column.dataType.equalsIgnoreCase("CLOB")) {
            buffer.append("LONGTEXT");
        } else if (column.dataType.equalsIgnoreCase("NCLOB")) {
            buffer.append("LONGTEXT");
        } else if (column.dataType.equalsIgnoreCase("XMLTYPE") || column.dataType.equalsIgnoreCase("XML")) {
            buffer.append("LONGTEXT");
        } else {
            buffer.append(column.dataType);
        }

        // allowNull TRUE emits NULL only for a non-key column, FALSE emits NOT NULL, and null
        // emits nothing, which leaves the database default in force.
        if ((column.allowNull != null) && (column.allowNull == Boolean.TRUE)) {
            if (column.isPrimaryKey == false) {
                buffer.append(" NULL");
            }
        } else if ((column.allowNull != null) && (column.allowNull == Boolean.FALSE)) {
            buffer.append(" NOT NULL");
        }

        // large object types take no default, identity or constraint clauses
        if ((column.dataType.equalsIgnoreCase("IMAGE")) || (column.dataType.equalsIgnoreCase("BLOB"))
            || (column.dataType.equalsIgnoreCase("CLOB"))
            || (column.dataType.equalsIgnoreCase("NCLOB"))
            || (column.dataType.equalsIgnoreCase("TEXT"))
            || (column.dataType.equalsIgnoreCase("NTEXT"))
            || (column.dataType.equalsIgnoreCase("XMLTYPE")) || (column.dataType.equalsIgnoreCase("XML"))) {
            return;
        }
        // A NEWID() default is rejected. Any other default expression is written after DEFAULT as
        // it is.
        if (column.defaultValueExpr != null) {
            // Expressions with type 10 are cast to SqlMethodInvokeExpr to read the method name.
            // Other types go straight to DEFAULT.
            if (column.defaultValueExpr.type == 10) {
                String methodName = ((SqlMethodInvokeExpr)column.defaultValueExpr).methodName.toUpperCase();
                if (methodName.compareTo("NEWID") == 0) {
                    throw new FormaterException(" The default value of newid function is not supported ");
                }

            }

            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }

        // The column clauses are written in a fixed order: DEFAULT, AUTO_INCREMENT, CONSTRAINT
        // name, PRIMARY KEY, UNIQUE, CHECK.
        if (column.autoIncrement) {
            buffer.append(" AUTO_INCREMENT");
        }

        // The constraint name is validated before it is appended. An empty name writes no
        // CONSTRAINT clause.
        if (column.containtName != null && column.containtName.length() != 0) {
            validConstraintName(column.containtName);
            buffer.append(" CONSTRAINT ");
            buffer.append(column.containtName);
        }

        if (column.isPrimaryKey) {
            buffer.append(" PRIMARY KEY");
        }
        if (column.isUnique) {
            buffer.append(" UNIQUE");
        }

        if (column.checkExpr != null) {
            buffer.append(" CHECK (");
            formatExpr(column.checkExpr);
            buffer.append(")");
        }
    }

    @Override
    protected void formatDropIndexStmt(SqlDropIndexStmt stmt) throws FormaterException {
        buffer.append("DROP INDEX ");
        buffer.append(this.getIndexName(stmt));
        // ON table is added only when a non-empty table name is given. Otherwise only the index
        // name from getIndexName is written.
        if (stmt.tableName != null && !stmt.tableName.equals("")) {
            buffer.append(" ON ");
            buffer.append(stmt.tableName);
        }
    }

    @Override
    protected void formatDeleteStmt(final SqlDeleteStmt stmt) throws FormaterException {
        SqlDelete delete = stmt.delete;
        buffer.append("DELETE ");
        formatHintForDelete(stmt);

        // A statement may give either a table name or a table source, not both. Both together are
        // rejected here and in the sub-query rewrite below.
        if(delete.tableName != null && delete.tableName.length() != 0) {
            if(delete.tableSource != null) {
                throw new FormaterException("not support");
            } else {
                buffer.append("FROM ");
                buffer.append(formatTableName(delete.tableName));
            }
        } else {
            buffer.append("FROM ");
            formatTableSource(delete.tableSource);
        }

        if(delete.condition != null) {
            boolean addWhere = true;
            // an IN sub-query condition is rewritten as a join with the sub-query
            if(delete.condition instanceof SqlInSubQueryExpr) {
                SqlInSubQueryExpr sisqe = (SqlInSubQueryExpr)delete.condition;
                if(sisqe.not) {
                    throw new FormaterException("not support");
                }

                if(delete.tableName != null && delete.tableName.length() != 0) {
                    if(delete.tableSource != null) {
                        throw new FormaterException("not support");
                    } else {
                        buffer.append(" USING ");
                        buffer.append(formatTableName(delete.tableName));
                    }
                } else {
                    buffer.append(" USING ");
                    formatTableSource(delete.tableSource);
                }

                buffer.append(", (");
                formatSelectBase(sisqe.subQuery);
                buffer.append(") subQueryTempTable where ");
                // Only a bare identifier is qualified with the target, so that it binds to the
                // deleted table and not to the derived table. The qualifier is the table name,
                // else the source alias, else the name of a simple table source.
                if(sisqe.expr instanceof SqlIdentifierExpr) {
                    if(delete.tableName != null && delete.tableName.length() != 0) {
                        if(delete.tableSource != null) {
                            throw new FormaterException("not support");
                        }

                        buffer.append(formatTableName(delete.tableName));
                    } else if(delete.tableSource.alias != null && !delete.tableSource.alias.equals("")) {
                        buffer.append(delete.tableSource.alias);
                    } else {
                        if(!(delete.tableSource instanceof SqlTableSource)) {
                            throw new FormaterException("not support");
                        }

                        SqlTableSource simpleTableSource = (SqlTableSource)delete.tableSource;
                        String name = simpleTableSource.name;
                        buffer.append(name);
                    }

                    buffer.append(".");
                }

                formatExpr(sisqe.expr);
                buffer.append(" = subQueryTempTable.");

                // The join column is taken from the leftmost branch of a UNION chain. That branch
                // must be a plain SqlSelect with exactly one select item.
                SqlSelectBase select;
                for(select = sisqe.subQuery; select instanceof SqlUnionSelect; select = ((SqlUnionSelect)select).left) {
                    ;
                }

                if(!(select instanceof SqlSelect)) {
                    throw new FormaterException("not support");
                } else {
                    SqlSelect sqlSelect = (SqlSelect)select;
                    List selList = sqlSelect.selectList;
                    if(selList != null && selList.size() == 1) {
                        SqlSelectItem item = (SqlSelectItem)selList.get(0);
                        // An alias, upper-cased, names the derived table's column. Without an
                        // alias, the rightmost operand of a binary-operator chain is used, and it
                        // must be an identifier.
                        if(item.alias != null && item.alias.length() != 0) {
                            buffer.append(item.alias.toUpperCase());
                        } else {
                            SqlExpr expr;
                            for(expr = item.expr; expr instanceof SqlBinaryOpExpr; expr = ((SqlBinaryOpExpr)expr).right) {
                                ;
                            }

                            if(!(expr instanceof SqlIdentifierExpr)) {
                                throw new FormaterException("not support");
                            } else {
                                formatExpr(expr);
                            }
                        }
                        // The join condition replaces the original IN condition, so no WHERE
                        // clause follows.
                        addWhere = false;
                    } else {
                        throw new FormaterException("not support");
                    }
                }
            }
            if(addWhere) {
                buffer.append(" WHERE ");
                formatExpr(delete.condition);
            }
        }
    }


    /**
     * Formats an ALTER TABLE with the single item in stmt.item. Item kinds other than add, drop,
     * alter column, add default and drop default throw.
     */
    protected final void formatAlterTableStmtOld(final SqlAlterTableStmt stmt) throws FormaterException {
        buffer.append("ALTER TABLE ");
        buffer.append(stmt.tableName);

        if (stmt.item instanceof SqlAlterTableAddItem) {
            SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem)stmt.item;
            buffer.append(" ADD ");

            boolean flag = false;
            for (Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
                 iterator.hasNext(); ) {

                if (flag) {
                    buffer.append(",");
                }
                SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                formatColumnDef(columnDef);
                flag = true;
            }

            // Table constraints follow the column definitions. A constraint error is rethrown with
            // the table name added to its message.
            for (Iterator iterator = addColumnDefItem.constraintItemList.iterator(); iterator.hasNext(); ) {
                SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
                try {
                    formatTableConstraint(constraint);
                } catch (FormaterException ex) {
                    throw new FormaterException("alter table statement invalid. table name is '" + stmt.tableName
                        + "', " + ex.getMessage(), ex);
                }
            }
        } else if (stmt.item instanceof SqlAlterTableDropItem) {
            SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem)stmt.item;
            buffer.append(" DROP ");

            // A drop whose only item is the constraint marker "PRIMARYKEY" becomes DROP PRIMARY
            // KEY.
            if ((dropColumnDefItem.columnDefItemList.size() == 0) &&
                (dropColumnDefItem.constraintItemList.size() == 1) &&
                ("PRIMARYKEY".equals(dropColumnDefItem.constraintItemList.get(0)))) {

                buffer.append("PRIMARY KEY");
            } else {
                boolean flag;

                flag = false;

                // The first dropped column gets the COLUMN keyword and the rest are joined with ",
                // ". Constraints then follow, led by the CONSTRAINT keyword.
                for (Iterator iterator = dropColumnDefItem.columnDefItemList.iterator(); iterator
                    .hasNext(); ) {
                    if (flag) {
                        buffer.append(", ");
                    } else {
                        buffer.append("COLUMN ");
                    }
                    String columnDef = (String) iterator.next();
                    buffer.append(columnDef);
                    flag = true;
                }

                flag = false;

                for (Iterator iterator = dropColumnDefItem.constraintItemList.iterator(); iterator
                    .hasNext(); ) {
                    if (flag) {
                        buffer.append(", ");
                    } else {
                        buffer.append("CONSTRAINT ");
                    }
                    String columnDef = (String) iterator.next();
                    buffer.append(columnDef);
                    flag = true;
                }
            }
        } else if (stmt.item instanceof SqlAlterTableAlterColumnItem) {
            SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem)stmt.item;

            buffer.append(" ALTER COLUMN ");
            formatColumnDef(alterColumnDefItem.columnDef);
        } else if (stmt.item instanceof SqlAlterTableAddDefaultItem) {
            SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem)stmt.item;

            buffer.append(" ALTER COLUMN ");
            buffer.append(addDefaultItem.columnName);
            buffer.append(" SET DEFAULT ");

            formatExpr(addDefaultItem.value);
        } else if (stmt.item instanceof SqlAlterTableDropDefaultItem) {
            SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem)stmt.item;

            buffer.append(" ALTER COLUMN ");
            buffer.append(dropDefaultItem.columnName);
            buffer.append(" DROP DEFAULT");
        } else {
            throw new FormaterException("TODO");
        }
    }

    @Override
    protected final void formatAlterTableStmt(final SqlAlterTableStmt stmt) throws FormaterException {
        // several items are joined into one statement; a single item uses the old form
        if (stmt.items == null || stmt.items.size() <= 1) {
            this.formatAlterTableStmtOld(stmt);
            return;
        }
        boolean flag = false;
        StringBuffer sb = new StringBuffer();
        for (Iterator itemsIterator = stmt.items.iterator(); itemsIterator.hasNext();) {
            if (!flag) {
                buffer.append("ALTER TABLE ");
                buffer.append(stmt.tableName);
            } else {
                sb.append(", ");
            }
            Object obj = itemsIterator.next();
            if (obj instanceof SqlAlterTableAddItem) {
                SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem)obj;

                boolean flag1 = false;
                for (Iterator iterator = addColumnDefItem.columnDefItemList.iterator(); iterator
                    .hasNext(); ) {

                    if (flag1) {
                        sb.append(", ");
                    }
                    // Every added column gets its own ADD keyword, unlike the old form, which
                    // emits ADD once before the whole list.
                    sb.append(" ADD ");
                    SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                    // formatColumnDef writes only to the buffer field, so the field is swapped for
                    // a fresh buffer to capture one column's text into sb. The old buffer must be
                    // restored afterwards, or later output would go to the temporary buffer.
                    StringBuffer oldBuffer = buffer;
                    buffer = new StringBuffer();
                    formatColumnDef(columnDef);
                    sb.append(buffer);
                    buffer = oldBuffer;
                    flag1 = true;
                }

                for (Iterator iterator = addColumnDefItem.constraintItemList.iterator(); iterator.hasNext(); ) {
                    SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
                    try {
                        StringBuffer oldBuffer = buffer;
                        buffer = new StringBuffer();
                        formatTableConstraint(constraint);
                        sb.append(buffer);
                        buffer = oldBuffer;
                    } catch (FormaterException ex) {
                        throw new FormaterException("alter table statement invalid. table name is '" + stmt.tableName
                            + "', " + ex.getMessage(), ex);
                    }
                }
            } else if (obj instanceof SqlAlterTableDropItem) {
                SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem)obj;
                boolean flag1;

                flag1 = false;

                for (Iterator iterator = dropColumnDefItem.columnDefItemList.iterator(); iterator
                    .hasNext(); ) {
                    if (flag1) {
                        sb.append(", ");
                    }
                    sb.append(" DROP COLUMN ");
                    String columnDef = (String) iterator.next();
                    sb.append(columnDef);
                    flag1 = true;
                }

                flag1 = false;

                for (Iterator iterator = dropColumnDefItem.constraintItemList.iterator(); iterator
                    .hasNext(); ) {
                    if (flag1) {
                        sb.append(", ");
                    } else {
                        // Only the first dropped constraint gets the DROP CONSTRAINT keyword. The
                        // names that follow are joined with ", " alone.
                        sb.append(" DROP CONSTRAINT ");
                    }
                    String columnDef = (String) iterator.next();
                    sb.append(columnDef);
                    flag1 = true;
                }
            } else if (obj instanceof SqlAlterTableAlterColumnItem) {
                SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem)obj;

                // Column changes here use MODIFY COLUMN and carry the full column definition.
                sb.append(" MODIFY COLUMN ");
                StringBuffer oldBuffer = buffer;
                buffer = new StringBuffer();
                formatColumnDef(alterColumnDefItem.columnDef);
                sb.append(buffer);
                buffer = oldBuffer;
            } else {
                throw new FormaterException("TODO");
            }
            // flag is set only after an item is handled, so the header is written once and every
            // later item starts with ", ".
            flag = true;
        }
        if (flag) {
            buffer.append(sb.toString());
        }
    }

}
