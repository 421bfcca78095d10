/*
 * Turns a parsed KSQL statement tree into MySQL text by overriding the base formatter's per-node
 * hooks. Each hook appends to the shared buffer field and recurses through formatExpr, formatStmt
 * and formatSelectBase for child nodes. Constructs with no direct MySQL counterpart are rewritten:
 * catalog pseudo tables and columns become INFORMATION_SCHEMA queries, ROW_NUMBER becomes a
 * user-variable counter in an outer query, IF becomes a temporary procedure that is created,
 * called and dropped, and updates whose sub-queries read the updated table first copy those
 * sub-queries into temporary tables. Many hooks capture a sub-part by saving buffer, installing a
 * fresh StringBuffer, formatting into it, then splicing the captured text and restoring the saved
 * buffer, so the order of those swaps matters. Some hooks also write back into the tree, for
 * example select-item aliases, substring start values, select order-by lists and temporary table
 * names.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableCheck;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.SqlTableForeignKey;
import kd.bos.ksql.dom.SqlTablePrimaryKey;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.SqlTableUnique;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOperator;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropIndexStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import kd.bos.ksql.parser.Token;
import kd.bos.ksql.util.UUTN;


public class MySQLFormater extends SQLFormater {
    /**
     * Counter for the KSQL_TEMP_COL aliases made in formatUpdateStmt. It is static, so it is
     * shared by every formatter instance and thread; it is bumped only through nextTempColIndex
     * and set back to 0 in formatUpdateStmt once it is above 2000.
     */
    static int tempColIndex = 1;
    /**
     * Counter for the KSQL_TEMP_TABLE names made in formatUpdateStmt, shared the same way; it is
     * bumped only through nextTempTabIndex and set back to 0 in formatUpdateStmt once it is above
     * 1000.
     */
    static int tempTabIndex = 1;

    /**
     * Passes null as the buffer to the base constructor; every hook below appends to the buffer
     * field.
     */
    protected MySQLFormater() {
        super(null);
    }

    /**
     * Output goes into the given buffer after whatever it already holds; formatUpdateStmt relies
     * on this when it records where its own statement starts.
     */
    public MySQLFormater(StringBuffer buffer) {
        super(buffer);
    }

    /**
     * Nothing in the statement is read; the fixed text SHOW TABLES is written.
     */
    @Override
    protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
        final String sql = "SHOW TABLES";
        this.buffer.append(sql);
    }

    /**
     * The table name is appended as given, with no quoting and without formatTableName, unlike
     * inserts and updates.
     */
    @Override
    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
        final String sql = "SHOW COLUMNS FROM " + stmt.tableName;
        this.buffer.append(sql);
    }

    /**
     * Writes a procedure call as CALL followed by the name, adding a parenthesised,
     * comma-separated argument list only when there is at least one parameter: arguments a and b
     * give CALL name (a, b), and no arguments give just CALL name with no parentheses.
     */
    @Override
    protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException {
        buffer.append("CALL ");
        buffer.append(stmt.processName);
        if (stmt.paramList.size() != 0) {
            buffer.append(" (");

            // flag records that an argument has been written, so the comma goes before every
            // argument but the first.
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

    /**
     * Writes one column definition in a fixed order: name, MySQL type, nullability, then DEFAULT,
     * AUTO_INCREMENT, a named CONSTRAINT, PRIMARY KEY, UNIQUE and CHECK. Both CREATE TABLE and the
     * two ALTER TABLE paths call it. Type names are matched case-insensitively, and a type that is
     * not listed is copied through unchanged.
     */
    @Override
    protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
        // A name containing a space is wrapped in square brackets; any other name goes out as
        // given.
        if (column.name.indexOf(" ") >= 0) {
            buffer.append("[");
            buffer.append(column.name);
            buffer.append("] ");
        } else {
            buffer.append(column.name);
            buffer.append(" ");
        }

        // Length-bearing types take column.length and the decimal types take precision and scale,
        // so DECIMAL with precision 18 and scale 2 gives DECIMAL (18, 2). National character types
        // map to plain CHAR and VARCHAR, BIGINT gains a display width of 20, and the large text
        // and binary types map to LONGTEXT or LONGBLOB.
        if (column.dataType.equalsIgnoreCase("BIGINT")) {
            buffer.append("BIGINT(20)");
        } else if (column.dataType.equalsIgnoreCase("BINARY")) {
            buffer.append("BINARY (");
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
            buffer.append("VARBINARY (");
            buffer.append(column.length);
            buffer.append(")");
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

        // NULL is written only when allowNull is TRUE and the column is not a primary key; FALSE
        // writes NOT NULL; a null allowNull writes neither keyword.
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
        // A default that calls NEWID, matched case-insensitively, is refused with a
        // FormaterException; any other default expression is written after DEFAULT through
        // formatExpr.
        if (column.defaultValueExpr != null) {
            if (column.defaultValueExpr.type == SqlExpr.METHOD_INVOKE) {
                String methodName = ((SqlMethodInvokeExpr)column.defaultValueExpr).methodName.toUpperCase();
                if (methodName.compareTo("NEWID") == 0) {
                    throw new FormaterException(" The default value of newid function is not supported ");
                }

            }

            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }

        if (column.autoIncrement) {
            buffer.append(" AUTO_INCREMENT");
        }

        // A non-empty constraint name is first checked by validConstraintName and then written
        // after CONSTRAINT; PRIMARY KEY, UNIQUE and CHECK follow only when their own flags or
        // expression are set.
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

    /**
     * Writes DROP INDEX with the name from getIndexName, adding ON and the table only when the
     * statement has a non-empty table name.
     */
    @Override
    protected void formatDropIndexStmt(SqlDropIndexStmt stmt) throws FormaterException {
        buffer.append("DROP INDEX ");
        buffer.append(this.getIndexName(stmt));
        if (stmt.tableName != null && !stmt.tableName.equals("")) {
            buffer.append(" ON ");
            buffer.append(stmt.tableName);
        }
    }

    /**
     * Writes DELETE with an optional hint, then FROM and either the plain table name or the table
     * source; a statement that has both is refused. A plain WHERE follows unless the whole
     * condition is an IN sub-query, which becomes a multi-table delete joined to that sub-query.
     * An IN nested inside a larger condition is written as an ordinary WHERE.
     */
    @Override
    protected void formatDeleteStmt(final SqlDeleteStmt stmt) throws FormaterException {
        SqlDelete delete = stmt.delete;
        buffer.append("DELETE ");
        formatHintForDelete(stmt);

        if(delete.tableName != null && delete.tableName.length() != 0) {
            if(delete.tableSource != null) {
                throw new FormaterException("not support");
            } else {
                buffer.append("FROM ");
                buffer.append(formatTableName(delete.tableName));
            }
        } else {
            // With no table name the table source is formatted, so joins and aliases come out
            // through formatTableSource.
            buffer.append("FROM ");
            formatTableSource(delete.tableSource);
        }

        // addWhere stays true for every condition except the rewritten IN form, which writes its
        // own where clause below.
        if(delete.condition != null) {
            boolean addWhere = true;
            // an IN sub-query condition is rewritten as a join with the sub-query
            if(delete.condition instanceof SqlInSubQueryExpr) {
                SqlInSubQueryExpr sisqe = (SqlInSubQueryExpr)delete.condition;
                // NOT IN has no join form here, so it is refused instead of being written as a
                // plain WHERE.
                if(sisqe.not) {
                    throw new FormaterException("not support");
                }

                // The result has the shape DELETE FROM t USING t, (sub-query) subQueryTempTable
                // where t.col = subQueryTempTable.X, with X the sub-query's output column; the
                // USING list repeats the target so it can be joined with the sub-query.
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

                // The sub-query is formatted inline with formatSelectBase and given the fixed
                // alias subQueryTempTable, which the equality below refers to.
                buffer.append(", (");
                formatSelectBase(sisqe.subQuery);
                buffer.append(") subQueryTempTable where ");
                // A bare identifier before IN is qualified with the delete target: the formatted
                // table name if one is given, else the table source alias, else the name of a
                // simple table source; any other source kind is refused. Non-identifier
                // expressions are written without a qualifier.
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

                // For a union the chain of left sides is followed down to the leftmost select,
                // whose select list names the columns of the whole union.
                SqlSelectBase select;
                for(select = sisqe.subQuery; select instanceof SqlUnionSelect; select = ((SqlUnionSelect)select).left) {
                    ;
                }

                if(!(select instanceof SqlSelect)) {
                    throw new FormaterException("not support");
                } else {
                    SqlSelect sqlSelect = (SqlSelect)select;
                    List selList = sqlSelect.selectList;
                    // The sub-query must select exactly one item. Its alias, upper-cased, names
                    // the joined column; without an alias the expression is walked down through
                    // the right operand of each binary expression until a non-binary node remains,
                    // which must be an identifier, so a binary expression whose right operand is
                    // the identifier id gives id.
                    if(selList != null && selList.size() == 1) {
                        SqlSelectItem item = (SqlSelectItem)selList.get(0);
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
                        // The join equality stands in for the WHERE clause, so the IN condition
                        // itself is never written.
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
     * Handles an ALTER TABLE with one item, read from stmt.item: it writes ALTER TABLE and the
     * name, then one clause chosen by the item class. Adds repeat ADD before each column and
     * constraint, drops list names, a column change becomes MODIFY COLUMN with a full column
     * definition, and default changes become ALTER COLUMN ... SET DEFAULT or DROP DEFAULT; any
     * other item class is refused.
     */
    protected final void formatAlterTableStmtOld(final SqlAlterTableStmt stmt) throws FormaterException {
        buffer.append("ALTER TABLE ");
        buffer.append(stmt.tableName);

        if (stmt.item instanceof SqlAlterTableAddItem) {
            SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem)stmt.item;
            buffer.append(" ADD ");

            // flag is shared by both loops, so the first constraint also gets ", ADD " when a
            // column came before it: one column a and one constraint give ALTER TABLE t ADD a INT,
            // ADD followed by the constraint text.
            boolean flag = false;
            for (Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
                 iterator.hasNext(); ) {

                if (flag) {
                    buffer.append(", ADD ");
                }
                SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                formatColumnDef(columnDef);
                flag = true;
            }

            for (Iterator iterator = addColumnDefItem.constraintItemList.iterator(); iterator.hasNext(); ) {
                if (flag) {
                    buffer.append(", ADD ");
                }
                SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
                // A constraint error is rethrown with the table name added to its message, keeping
                // the original exception as its cause.
                try {
                    formatTableConstraint(constraint);
                } catch (FormaterException ex) {
                    throw new FormaterException("alter table statement invalid. table name is '" + stmt.tableName
                        + "', " + ex.getMessage(), ex);
                }
                flag = true;
            }
        } else if (stmt.item instanceof SqlAlterTableDropItem) {
            SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem)stmt.item;
            buffer.append(" DROP ");

            // A drop whose only entry is the constraint name PRIMARYKEY, with no columns, becomes
            // DROP PRIMARY KEY; the match is exact and case-sensitive.
            if ((dropColumnDefItem.columnDefItemList.size() == 0) &&
                (dropColumnDefItem.constraintItemList.size() == 1) &&
                ("PRIMARYKEY".equals(dropColumnDefItem.constraintItemList.get(0)))) {

                buffer.append("PRIMARY KEY");
            } else {
                // Columns are written as COLUMN a, b and constraints as CONSTRAINT c, d, with the
                // keyword only before the first name of each list.
                boolean flag;

                flag = false;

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
            // The whole new definition is written after MODIFY COLUMN, so type, nullability and
            // default must all be present in the column definition, not just the changed part.
            SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem)stmt.item;

            buffer.append(" MODIFY COLUMN ");
            formatColumnDef(alterColumnDefItem.columnDef);
        } else if (stmt.item instanceof SqlAlterTableAddDefaultItem) {
            // The default value goes through formatExpr, so literals and function calls get the
            // same rewriting as elsewhere, for example GETDATE becoming NOW().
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

    /**
     * Several items are written as one ALTER TABLE: the header goes into buffer on the first pass,
     * each item's clauses are collected in sb, and sb is appended after the loop. This path
     * accepts add, drop and alter-column items only; default items, which the single-item path
     * handles, are refused here.
     */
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
                // Items are separated by a comma, and each clause begins with its own keyword, so
                // an add of column a followed by a drop of column b reads ALTER TABLE t ADD a ...,
                // DROP COLUMN b.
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
                    sb.append(" ADD ");
                    SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                    // formatColumnDef writes to buffer, so a fresh buffer captures its text, which
                    // is copied into sb before the saved buffer is put back; constraints and
                    // MODIFY COLUMN below use the same swap.
                    StringBuffer oldBuffer = buffer;
                    buffer = new StringBuffer();
                    formatColumnDef(columnDef);
                    sb.append(buffer);
                    buffer = oldBuffer;
                    flag1 = true;
                }

                for (Iterator iterator = addColumnDefItem.constraintItemList.iterator(); iterator.hasNext(); ) {
                    if (flag1) {
                        sb.append(", ");
                    }
                    sb.append(" ADD ");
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
                    flag1 = true;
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
                    // Every dropped column gets its own DROP COLUMN, while dropped constraints
                    // share one DROP CONSTRAINT keyword followed by comma-separated names.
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
                        sb.append(" DROP CONSTRAINT ");
                    }
                    String columnDef = (String) iterator.next();
                    sb.append(columnDef);
                    flag1 = true;
                }
            } else if (obj instanceof SqlAlterTableAlterColumnItem) {
                SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem)obj;

                sb.append(" MODIFY COLUMN ");
                StringBuffer oldBuffer = buffer;
                buffer = new StringBuffer();
                formatColumnDef(alterColumnDefItem.columnDef);
                sb.append(buffer);
                buffer = oldBuffer;
            } else {
                throw new FormaterException("TODO");
            }
            flag = true;
        }
        // The size check above means the loop ran at least once, so flag is true here whenever no
        // exception was thrown and the collected clauses follow the header.
        if (flag) {
            buffer.append(sb.toString());
        }
    }


	/**
	 * Writes a date or time literal as a quoted string: DATETIME_TYPE as year-month-day
	 * hour:minute:second, DATE_TYPE as year-month-day and TIME_TYPE as hour:minute:second. Each
	 * part below 10 gets one leading zero, so month 3 becomes 03 and minute 7 becomes 07; a year
	 * below 10 also gets just one zero, and a year of 10 or more is written as it is. Any other
	 * time type leaves an empty quoted string.
	 */
	@Override
	protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
		buffer.append("'");
		if (expr.timeType() == SqlDateTimeExpr.DATETIME_TYPE) {
			buffer.append(expr.getYear() < 10 ? "0" : "");
			buffer.append(expr.getYear());
			buffer.append(expr.getMonth() < 10 ? "-0" : "-");
			buffer.append(expr.getMonth());
			buffer.append(expr.getDate() < 10 ? "-0" : "-");
			buffer.append(expr.getDate());
			buffer.append(expr.getHour() < 10 ? " 0" : " ");
			buffer.append(expr.getHour());
			buffer.append(expr.getMinute() < 10 ? ":0" : ":");
			buffer.append(expr.getMinute());
			buffer.append(expr.getSecond() < 10 ? ":0" : ":");
			buffer.append(expr.getSecond());
		} else if (expr.timeType() == SqlDateTimeExpr.DATE_TYPE){
			buffer.append(expr.getYear() < 10 ? "0" : "");
			buffer.append(expr.getYear());
			buffer.append(expr.getMonth() < 10 ? "-0" : "-");
			buffer.append(expr.getMonth());
			buffer.append(expr.getDate() < 10 ? "-0" : "-");
			buffer.append(expr.getDate());
		} else if(expr.timeType() == SqlDateTimeExpr.TIME_TYPE) {
			buffer.append(expr.getHour() < 10 ? "0" : "");
			buffer.append(expr.getHour());
			buffer.append(expr.getMinute() < 10 ? ":0" : ":");
			buffer.append(expr.getMinute());
			buffer.append(expr.getSecond() < 10 ? ":0" : ":");
			buffer.append(expr.getSecond());
		}
		buffer.append("'");
	}

	/**
	 * Formats a plain select or a union. Each side of a union is wrapped in parentheses and
	 * formatted recursively; option 0 is written UNION and 1 UNION ALL, and any other option is
	 * refused. Classes are compared exactly, so another select class writes nothing.
	 */
	@Override
	public void formatSelectBase(SqlSelectBase select) throws FormaterException {
    	if (select.getClass() == SqlSelect.class) {
    		formatSelect((SqlSelect)select);
    	} else if (select.getClass() == SqlUnionSelect.class) {
    		SqlUnionSelect unionSelect = (SqlUnionSelect)select;
    		// Both branches parenthesise the left side; the second also adds the child's
    		// subQueries to this select's subQueries, which happens whenever the child is not a
    		// union with a different option.
    		if (unionSelect.left.getClass() == SqlUnionSelect.class
    				&& (((SqlUnionSelect)unionSelect.left).option != unionSelect.option)) {
    			buffer.append("("); //$NON-NLS-1$
    			formatSelectBase(unionSelect.left);
    			buffer.append(")"); //$NON-NLS-1$
    		} else {
    			buffer.append("("); //$NON-NLS-1$
	    		formatSelectBase(unionSelect.left);
	    		buffer.append(")"); //$NON-NLS-1$
				select.subQueries.add(unionSelect.left.subQueries);
    		}

    		// UNION...
    		if (new Integer(unionSelect.option).equals(0)) {
    			buffer.append(" UNION "); //$NON-NLS-1$
    		} else {
    			if (unionSelect.option == 1) {
    				buffer.append(" UNION ALL "); //$NON-NLS-1$
    			} else {
    				throw new FormaterException("Eorr Union Option.");
    			}
			}

    		if (unionSelect.right.getClass() == SqlUnionSelect.class
    				&& (((SqlUnionSelect)unionSelect.right).option != unionSelect.option)) {
    			buffer.append("("); //$NON-NLS-1$
    			formatSelectBase(unionSelect.right);
    			buffer.append(")"); //$NON-NLS-1$
    		} else {
    			buffer.append("("); //$NON-NLS-1$
    			formatSelectBase(unionSelect.right);
    			buffer.append(")"); //$NON-NLS-1$
				select.subQueries.add(unionSelect.right.subQueries);
    		}

    		// The union's ORDER BY follows the parenthesised right side, so it sorts the combined
    		// result; mode 0 writes ASC and any other mode DESC.
    		if (unionSelect.orderBy.size() != 0) {
    			buffer.append(" ORDER BY "); //$NON-NLS-1$

    			boolean flag = false;
    			Iterator<SqlOrderByItem> iterator = unionSelect.orderBy.iterator();
    			while(iterator.hasNext()) {
    				SqlOrderByItem orderByIterm = iterator.next();
    				if (flag) {
    					buffer.append(", "); //$NON-NLS-1$
    				}
    				formatExpr(orderByIterm.expr);
    				if (orderByIterm.mode == 0) {
    	    			buffer.append(" ASC"); //$NON-NLS-1$
    	    		} else {
    	    			buffer.append(" DESC"); //$NON-NLS-1$
    				}
				    flag = true;
    			}
    		}
    	}
	}
    

	/**
	 * Formats one plain select. The current buffer is set aside in selectStrBuilder and the select
	 * is built in a fresh buffer, so it can later be wrapped for ROW_NUMBER; at the end the built
	 * text is appended to the set-aside buffer, which becomes buffer again. With an INTO target
	 * the set-aside buffer first receives CREATE TABLE name AS ( and the closing parenthesis is
	 * added last.
	 */
	@Override
	protected void formatSelect(SqlSelect select) throws FormaterException {
		// rowNumberColumnCount numbers the ROW_NUMBER items 0, 1 and so on, naming the user
		// variables @rowNum0, @rowNum1; rowNumberStr collects their columns for the outer query.
		int rowNumberColumnCount = 0;
		StringBuffer rowNumberStr = new StringBuffer();
		StringBuffer selectStrBuilder = new StringBuffer();
		if (select.into != null) {
			buffer.append("CREATE TABLE "); //$NON-NLS-1$
			buffer.append(this.formatTableName(select.into.new_table));
			buffer.append(" AS ("); //$NON-NLS-1$
			selectStrBuilder = buffer;
			buffer = new StringBuffer();
			buffer.append("SELECT "); //$NON-NLS-1$
		} else {
			selectStrBuilder = buffer;
			buffer = new StringBuffer();
			buffer.append("SELECT "); //$NON-NLS-1$
		}
		// distinct 0 writes nothing, 1 writes DISTINCT and 2 writes DISTINCTROW; any other value
		// is refused.
		if (select.distinct == 1) {
			buffer.append("DISTINCT "); //$NON-NLS-1$
		} else if (select.distinct == 0) {
			// default
		} else if (select.distinct == 2) {
			buffer.append("DISTINCTROW "); //$NON-NLS-1$
		} else {
			throw new FormaterException("distinct option not support.");
		}
		Iterator iterator = select.selectList.iterator();
		boolean flag = false;
		while (iterator.hasNext()) {
			if (flag) {
				buffer.append(", "); //$NON-NLS-1$
			}
			SqlSelectItem item = (SqlSelectItem) iterator.next();
			// The alias is stored on the select item in the tree, so any later pass over the same
			// select sees it already set and treats the item as aliased.
			if (item.expr instanceof SqlIdentifierExpr) {
				// metadata columns keep their KSQL name as alias
				if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_COL_NAME.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value)
						&& item.alias == null) {
					item.alias = Token.TABNAME.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_COL_TABNAME.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_COL_LENGTH.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_COL_TYPE.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_COL_NULLABLE.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_COL_DEFAULT.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)
						&& item.alias == null) {
					item.alias = Token.INDNAME.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_CONS_NAME.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_CONS_TABNAME.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_CONS_TYPE.value;
				}
			}
			else if (item.expr instanceof SqlAggregateExpr) {
				// map KSQL metadata column names to information_schema columns
				List paramList = (((SqlAggregateExpr)item.expr).paramList);
				// The renaming overwrites the identifier values inside the aggregate's own
				// parameter list, so, for example, a count over the column-name pseudo column is
				// written as a count over COLUMN_NAME.
				Iterator paramListItor = paramList.iterator();
				while (paramListItor.hasNext()) {
					SqlExpr param= (SqlExpr)paramListItor.next();
					if (param instanceof SqlIdentifierExpr) {
						if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
							((SqlIdentifierExpr) param).value = "COLUMN_NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
							((SqlIdentifierExpr) param).value = "TABLE_NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.TABNAME.value)) {
							((SqlIdentifierExpr) param).value = "TABLE_NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.INDNAME.value)) {
							((SqlIdentifierExpr) param).value = "INDEX_NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
							((SqlIdentifierExpr) param).value = "CONSTRAINT_NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
							((SqlIdentifierExpr) param).value = "TABLE_NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
							((SqlIdentifierExpr) param).value = "CONSTRAINT_TYPE";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
							((SqlIdentifierExpr) param).value = "COLUMN_DEFAULT";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
							((SqlIdentifierExpr) param).value = "IS_NULLABLE";
						}
					}
				}
			} 
			// itemHasAlias is handed to formatExpr as its second argument for every item below.
			boolean itemHasAlias = false;
			if (item.alias != null && item.alias.length() != 0) {
				itemHasAlias = true;
			}
				
			// A pseudo column identifier is written through a new identifier carrying the catalog
			// column name, such as COLUMN_NAME for the column-name token, leaving the item's own
			// expression unchanged; the alias then follows as AS plus the alias upper-cased.
			if (item.expr instanceof SqlIdentifierExpr) {
				if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
					SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
					columnNameExpr.value = "COLUMN_NAME";
					formatExpr(columnNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "TABLE_NAME";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "TABLE_NAME";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "INDEX_NAME";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "CONSTRAINT_NAME";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "TABLE_NAME";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "CONSTRAINT_TYPE";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "COLUMN_DEFAULT";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "IS_NULLABLE";
					formatExpr(tableNameExpr, itemHasAlias);
				} else {
					formatExpr(item.expr, itemHasAlias);
				}

				if (item.alias != null && item.alias.length() != 0) {
					buffer.append(" AS "); //$NON-NLS-1$
					buffer.append(item.alias.toUpperCase());
				}
				flag = true;
			} else if (item.expr instanceof SqlAggregateExpr) {
				SqlAggregateExpr aggregateExpr = (SqlAggregateExpr) item.expr;
				// Matched case-insensitively, a ROW_NUMBER item writes nothing into the inner
				// select. FormatRowNumberExpr moves its window ORDER BY onto this select, and the
				// outer column (@rowNumN:=@rowNumN+1), with N the item's position among ROW_NUMBER
				// items, adds one per row in that order.
				if (aggregateExpr.methodName.compareToIgnoreCase("ROW_NUMBER")==0) { //$NON-NLS-1$
					// ROW_NUMBER is emulated with a user variable in an outer query
					FormatRowNumberExpr(aggregateExpr, select, rowNumberColumnCount);
					rowNumberStr.append(", ");
					rowNumberStr.append(String.format("(@rowNum%1$s:=@rowNum%1$s+1)", rowNumberColumnCount));
					if (item.alias != null && item.alias.length() != 0) {
						rowNumberStr.append(" AS "); //$NON-NLS-1$
						rowNumberStr.append(item.alias.toUpperCase());
					}
					rowNumberColumnCount++;
					// The loop appended ", " before this item when an earlier item had been
					// written; those two characters are removed and flag is left as it was, so the
					// next written item still gets its separator. When ROW_NUMBER comes first
					// nothing was appended and nothing is removed.
					if (flag) {
						buffer.delete(buffer.length() - 2, buffer.length());
					}
				} else {
					formatExpr(item.expr, itemHasAlias);
					
					if (item.alias != null && item.alias.length() != 0) {
						buffer.append(" AS "); //$NON-NLS-1$
						buffer.append(item.alias.toUpperCase());
					}
					flag = true;
				}
				
			} else {
				formatExpr(item.expr, itemHasAlias);
				
				if (item.alias != null && item.alias.length() != 0) {
					buffer.append(" AS "); //$NON-NLS-1$
					buffer.append(item.alias.toUpperCase());
				}
				flag = true;
			}
		}

		if (select.tableSource != null) {
			buffer.append(" FROM "); //$NON-NLS-1$
			formatTableSource(select.tableSource);
		} else {
			// With no table source the select reads FROM dual.
			buffer.append(" FROM dual "); //$NON-NLS-1$
		}
		if (select.condition != null) {
			buffer.append(" WHERE "); //$NON-NLS-1$
			boolean f = false;
			// Only a plain table source is checked. For the four catalog tables a condition c
			// becomes TABLE_SCHEMA = SCHEMA() AND (c); the parentheses keep an OR inside c from
			// being split away from the schema test.
			if(select.tableSource instanceof SqlTableSource) {
				SqlTableSource simpleTableSource = (SqlTableSource)select.tableSource;
				// metadata queries are restricted to the current schema
				if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value) || 
						simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value) || 
						simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value) || 
						simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
					buffer.append("TABLE_SCHEMA = SCHEMA() AND (");
					f =  true;
				}
			}
			formatExpr(select.condition);
			if(f) {
				buffer.append(")");
			}
		}

		// A hierarchical query clause is refused, after the select list, FROM and WHERE have
		// already been written.
		if (select.hierarchicalQueryClause != null) {
			throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
		}
		// GROUP BY items are written in order through formatExpr and separated by commas; WITH
		// ROLLUP is written only after a non-empty list.
		if (select.groupBy.size() != 0) {
			buffer.append(" GROUP BY "); //$NON-NLS-1$
			flag = false;
			iterator = select.groupBy.iterator();
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", "); //$NON-NLS-1$
				}
				SqlExpr expr = (SqlExpr) iterator.next();
				formatExpr(expr);
				flag = true;
			}
			
			if (select.hasWithRollUp) {
				buffer.append(" WITH ROLLUP"); //$NON-NLS-1$
			}
		}
		
		// HAVING is written only when the select has one.
		if (select.having != null) {
			buffer.append(" HAVING "); //$NON-NLS-1$
			formatExpr(select.having);
		}
		if (select.orderBy.size() != 0) {
			buffer.append(" ORDER BY "); //$NON-NLS-1$

			flag = false;
			iterator = select.orderBy.iterator();
			while(iterator.hasNext()) {
				if (flag) {
					buffer.append(", "); //$NON-NLS-1$
				}
				SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
    			SqlExpr expr=orderByIterm.expr;
    			// An item whose Chinese sort mode is not -1 is wrapped as CONVERT(key USING GBK),
    			// so the key is compared in the GBK character set; modes 2, 3 and 4 all produce
    			// GBK.
    			if (orderByIterm.chineseOrderByMode != -1)
    			{
    				buffer.append("CONVERT("); //$NON-NLS-1$
    				if(expr instanceof SqlIdentifierExpr)
    				{
    					SqlIdentifierExpr expr1 = (SqlIdentifierExpr)expr;
    					String ident=expr1.value;
    					// An identifier starting with a double quote is written upper-cased with
    					// its quotes kept, instead of going through formatExpr.
    					if(ident!=null && ident.length()!=0 && ident.charAt(0) == '\"')
    						buffer.append(ident.toUpperCase());
    					else
    						formatExpr(expr);
    				}
    				else
    					formatExpr(expr);
    				buffer.append(" USING "); //$NON-NLS-1$
    				if (orderByIterm.chineseOrderByMode  == 2)
    	    			buffer.append("GBK)"); //$NON-NLS-1$
    				else if (orderByIterm.chineseOrderByMode == 3)
    					buffer.append("GBK)"); //$NON-NLS-1$
    				else if (orderByIterm.chineseOrderByMode == 4)
    					buffer.append("GBK)"); //$NON-NLS-1$
    			}
    			else if(expr instanceof SqlIdentifierExpr)
    			{
    				SqlIdentifierExpr expr1 = (SqlIdentifierExpr)expr;
    				String ident=expr1.value;
    				if(ident!=null && ident.length()!=0 && ident.charAt(0)=='\"')
    					buffer.append(ident.toUpperCase());
    				else
    					formatExpr(expr);
    			}
    			else
    				formatExpr(expr);

				// Mode 0 writes ASC and any other mode DESC, so every key carries an explicit
				// direction.
				if (orderByIterm.mode
						== 0) {
	    			buffer.append(" ASC"); //$NON-NLS-1$
	    		} else {
	    			buffer.append(" DESC"); //$NON-NLS-1$
				}
				flag = true;
			}
		}

		// LIMIT is written in the two-number form offset, count: offset 20 with value 10 gives
		// LIMIT 20, 10. A limit of type 1 is refused.
		if (select.limit != null) {
			buffer.append(" LIMIT "+select.limit.offset+", ");
			buffer.append(select.limit.value);
			if (select.limit.type == 1) {
				throw new FormaterException("Not support");
			}
		}
		// With ROW_NUMBER items the inner select is wrapped in an outer select over
		// row_number_buffer, and each counter cross-joins a one-row derived table (Select
		// (@rowNumN :=0)) ROW_NUMBERN that sets its variable to 0 first, so numbering starts at 1.
		// For one ROW_NUMBER aliased RN the outer text is select row_number_buffer.* ,
		// (@rowNum0:=@rowNum0+1) AS RN from ( inner ) row_number_buffer , (Select (@rowNum0 :=0) )
		// ROW_NUMBER0.
		if (rowNumberColumnCount > 0)
		{
			selectStrBuilder.append("select row_number_buffer.* ").append(rowNumberStr).append(" from ( ").append(buffer).append(") row_number_buffer ");
			for (int i = 0; i < rowNumberColumnCount; i++)
			{
				selectStrBuilder.append(String.format(", (Select (@rowNum%1$s :=0) ) ROW_NUMBER%1$s ", i));
			}
		}
		else
		{
			selectStrBuilder.append(buffer);
		}
		// buffer becomes the set-aside buffer again, now holding everything written before this
		// select plus the select, so callers keep appending in place.
		buffer = selectStrBuilder;
		if (select.into != null) {	
			buffer.append(")"); //$NON-NLS-1$
		}
	}
	
	
    /**
     * Formats only the select list with pseudo columns renamed; the three flags start as false and
     * are handed to formatSelectColumnList.
     */
    public void formatSelectList(SqlSelect select) throws FormaterException 
    {
    	boolean sysTableFlag = false;
		boolean sysIndexFlag = false;
		boolean sysConstraintFlag = false;
		formatSelectColumnList(select, sysTableFlag, sysIndexFlag, sysConstraintFlag);
    }


    /**
     * MySQL-specific formatter; the members shown rewrite KSQL pseudo columns to MySQL catalog column
     * names and move window ordering onto the enclosing select.
     */
    // Maps KSQL pseudo columns in the select list to their MySQL catalog column names.
    private void formatSelectColumnList(SqlSelect x, boolean existTable, boolean existIndex, boolean existConst)
            throws FormaterException {
        // A first pass per item gives an unaliased pseudo column identifier its token text as
        // alias and renames pseudo columns inside aggregate parameters in place. The item is then
        // written, pseudo column identifiers through a new identifier holding the catalog name,
        // and a non-empty alias follows after a single space, lower-cased, with no AS. Names here
        // differ from formatSelect: the default and nullable columns become DATA_DEFAULT and
        // ISNULLABLE, and the constraint type becomes a CASE turning PK into P and UQ into U.
        List<SqlSelectItem> selectList = x.selectList;
        boolean bf = false;
        existTable = false;
        existIndex = false;
        existConst = false;
        for (Iterator itor = selectList.iterator(); itor.hasNext(); ) {
            SqlSelectItem i = (SqlSelectItem) itor.next();
            if (bf) {
                buffer.append(", ");
            }
            // Classes are compared exactly, so a subclass of SqlIdentifierExpr or SqlAggregateExpr
            // gets neither the alias nor the renaming.
            if (i.expr.getClass() == SqlIdentifierExpr.class) {
                if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value) && i.alias == null) {
                    i.alias = Token.KSQL_COL_NAME.value;
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)
                        && i.alias == null) {
                    i.alias = Token.KSQL_COL_DEFAULT.value;
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)
                        && i.alias == null) {
                    i.alias = Token.KSQL_COL_NULLABLE.value;
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)
                        && i.alias == null) {
                    i.alias = Token.KSQL_COL_TABNAME.value;
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.TABNAME.value)
                        && i.alias == null) {
                    existTable = true;
                    i.alias = Token.TABNAME.value;
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.INDNAME.value)
                        && i.alias == null) {
                    existIndex = true;
                    i.alias = Token.INDNAME.value;
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)
                        && i.alias == null) {
                    existConst = true;
                    i.alias = Token.KSQL_CONS_NAME.value;
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)
                        && i.alias == null) {
                    existConst = true;
                    i.alias = Token.KSQL_CONS_TABNAME.value;
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)
                        && i.alias == null) {
                    existConst = true;
                    i.alias = Token.KSQL_CONS_TYPE.value;
                }
            } else if (i.expr.getClass() == SqlAggregateExpr.class) {
                List paramList = ((SqlAggregateExpr) i.expr).paramList;
                Iterator paramListItor = paramList.iterator();
                while (paramListItor.hasNext()) {
                    SqlExpr paramItem = (SqlExpr) paramListItor.next();
                    if (paramItem.getClass() == SqlIdentifierExpr.class) {
                        if (((SqlIdentifierExpr) paramItem).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                            ((SqlIdentifierExpr) paramItem).value = "COLUMN_NAME";
                        } else if (((SqlIdentifierExpr) paramItem).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                            ((SqlIdentifierExpr) paramItem).value = "DATA_DEFAULT";
                        } else if (((SqlIdentifierExpr) paramItem).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                            ((SqlIdentifierExpr) paramItem).value = "ISNULLABLE";
                        } else if (((SqlIdentifierExpr) paramItem).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                            ((SqlIdentifierExpr) paramItem).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr) paramItem).value.equalsIgnoreCase(Token.TABNAME.value)) {
                            existTable = true;
                            ((SqlIdentifierExpr) paramItem).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr) paramItem).value.equalsIgnoreCase(Token.INDNAME.value)) {
                            // Inside an aggregate the index-name pseudo column becomes NAME, while
                            // as a plain select item it becomes INDEX_NAME.
                            existIndex = true;
                            ((SqlIdentifierExpr) paramItem).value = "NAME";
                        } else if (((SqlIdentifierExpr) paramItem).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                            existConst = true;
                            ((SqlIdentifierExpr) paramItem).value = "CONSTRAINT_NAME";
                        } else if (((SqlIdentifierExpr) paramItem).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                            existConst = true;
                            ((SqlIdentifierExpr) paramItem).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr) paramItem).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                            existConst = true;
                            ((SqlIdentifierExpr) paramItem).value = "CASE CONSTRAINT_TYPE WHEN 'PK' THEN 'P' WHEN 'UQ' THEN 'U' ELSE CONSTRAINT_TYPE END";
                        }
                    }
                }
            }
            // Every pseudo column in this list also appears in the alias pass above, so one that
            // arrived with a null alias now has one and takes the aliased branch below; this
            // branch handles items whose alias is null or empty and passes false as formatExpr's
            // second argument, where the aliased branch passes true.
            if (i.alias == null || i.alias.length() == 0) {
                if (i.expr.getClass() == SqlIdentifierExpr.class) {
                    if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                        exprItem.value = "COLUMN_NAME";
                        formatExpr(exprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                        exprItem.value = "DATA_DEFAULT";
                        formatExpr(exprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                        exprItem.value = "ISNULLABLE";
                        formatExpr(exprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                        SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                        exprItem.value = "TABLE_NAME";
                        formatExpr(exprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                        SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                        exprItem.value = "TABLE_NAME";
                        formatExpr(exprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                        SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                        exprItem.value = "INDEX_NAME";
                        formatExpr(exprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                        exprItem.value = "CONSTRAINT_NAME";
                        formatExpr(exprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                        exprItem.value = "TABLE_NAME";
                        formatExpr(exprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                        exprItem.value = "CASE CONSTRAINT_TYPE WHEN 'PK' THEN 'P' WHEN 'UQ' THEN 'U' ELSE CONSTRAINT_TYPE END";
                        formatExpr(exprItem, false);
                    } else {
                        formatExpr(i.expr, false);
                    }
                } else {
                    formatExpr(i.expr, false);
                }
            } else if (i.expr.getClass() == SqlIdentifierExpr.class) {
                if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                    SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                    exprItem.value = "COLUMN_NAME";
                    formatExpr(exprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                    SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                    exprItem.value = "DATA_DEFAULT";
                    formatExpr(exprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                    SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                    exprItem.value = "TABLE_NAME";
                    formatExpr(exprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                    SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                    exprItem.value = "ISNULLABLE";
                    formatExpr(exprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                    SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                    existTable = true;
                    exprItem.value = "TABLE_NAME";
                    formatExpr(exprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                    SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                    existIndex = true;
                    exprItem.value = "INDEX_NAME";
                    formatExpr(exprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                    SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                    existConst = true;
                    exprItem.value = "CONSTRAINT_NAME";
                    formatExpr(exprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                    SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                    existConst = true;
                    exprItem.value = "TABLE_NAME";
                    formatExpr(exprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                    SqlIdentifierExpr exprItem = new SqlIdentifierExpr();
                    existConst = true;
                    exprItem.value = "CASE CONSTRAINT_TYPE WHEN 'PK' THEN 'P' WHEN 'UQ' THEN 'U' ELSE CONSTRAINT_TYPE END";
                    formatExpr(exprItem, true);
                } else {
                    formatExpr(i.expr, true);
                }
            } else {
                formatExpr(i.expr, true);
            }
            // The alias is lower-cased, so an alias RN is written as rn after a space.
            if (i.alias != null && i.alias.length() != 0) {
                buffer.append(" ");
                buffer.append(i.alias.toLowerCase());
            }
            bf = true;
        }
    }

    /**
     * Appends each ORDER BY item of the ROW_NUMBER window to the enclosing select's own order-by
     * list, after any items already there, so the inner query is sorted the way the counter
     * numbers its rows. The items are added to the tree's list itself, not to a copy, and a window
     * without OVER adds nothing.
     */
    private void FormatRowNumberExpr(SqlAggregateExpr x, SqlSelect select, int selectListCount) {
        if (x.hasOver()) {
            List<SqlOrderByItem> orderByItemList = x.overExpr.orderBy;
            for (SqlOrderByItem itme : orderByItemList) {
                select.orderBy.add(itme);
            }
        }
    }


    /**
     * SQL formater for MySQL.
     */
    // Maps each SQL function call onto its MySQL equivalent.
    @Override
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr x) throws FormaterException {
        // An owner is formatted through formatExpr and followed by a dot before the function name.
        if (x.owner != null) {
            formatExpr(x.owner);
            buffer.append('.');
        }

        // The upper-cased name is tried against math functions, then date and time functions, then
        // the list below; every matched branch returns, and a known name with an argument count it
        // does not accept throws a FormaterException. A name that matches nothing is handed to
        // formeatUnkownMethodInvokeExpr.
        String methodNameI = x.methodName.toUpperCase();

        if (formatMathFunc(methodNameI, x)) {
            return;
        }

        if (this.formatDateTimeFunc(methodNameI, x)) {
            return;
        }

        // ASCII and CHAR keep their names and take exactly one argument.
        if (methodNameI.compareTo("ASCII") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("ASCII(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("CHAR") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("CHAR(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // CHARINDEX becomes LOCATE with the arguments in the same order, including an optional
        // third start position.
        if (methodNameI.compareTo("CHARINDEX") == 0) {
            if (x.parameters.size() == 2) {
                buffer.append("LOCATE(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(")");
            } else if (x.parameters.size() == 3) {
                buffer.append("LOCATE(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // CONCAT is accepted here with exactly two arguments; three or more are refused.
        if (methodNameI.compareTo("CONCAT") == 0) {
            if (x.parameters.size() == 2) {
                buffer.append("CONCAT(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LEFT") == 0) {
            if (x.parameters.size() == 2) {
                buffer.append("LEFT(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // LEN and LENGTH both become LENGTH(x).
        if (methodNameI.compareTo("LEN") == 0 || methodNameI.compareTo("LENGTH") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("LENGTH(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LENGTH") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("LEN(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // LOWER and LCASE both become LOWER(x), as UPPER and UCASE below both become UPPER(x).
        if (methodNameI.compareTo("LOWER") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("LOWER(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LCASE") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("LOWER(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LTRIM") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("LTRIM(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // REPLACE, RIGHT, RTRIM and SOUNDEX keep their names with their own fixed argument counts
        // of three, two, one and one.
        if (methodNameI.compareTo("REPLACE") == 0) {
            if (x.parameters.size() == 3) {
                buffer.append("REPLACE(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("RIGHT") == 0) {
            if (x.parameters.size() == 2) {
                buffer.append("RIGHT(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("RTRIM") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("RTRIM(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("SOUNDEX") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("SOUNDEX(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // SUBSTRING keeps its three arguments and passes false as formatExpr's second argument for
        // each of them.
        if (methodNameI.compareTo("SUBSTRING") == 0) {
            if (x.parameters.size() == 3) {
                buffer.append("SUBSTRING(");
                formatExpr((SqlExpr) x.parameters.get(0), false);
                buffer.append(", ");
                // MySQL counts substring positions from 1: a start of 0 becomes 1
                if (x.parameters.get(1) instanceof SqlIntExpr) {
                    // Only an integer literal start is checked. A 0 is replaced in the parameter
                    // list itself, so the tree keeps 1 afterwards; a negative literal is refused,
                    // and a computed start is written unchanged.
                    int startIndex = ((SqlIntExpr) x.parameters.get(1)).value;
                    if (startIndex < 1) {
                        if (startIndex == 0) {
                            x.parameters.set(1, new SqlIntExpr(1));
                        }
                        if (startIndex < 0) {
                            throw new FormaterException("SUBSTRING parameter2 cannot not smaller then 1S.");
                        }
                    }
                }
                formatExpr((SqlExpr) x.parameters.get(1), false);
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(2), false);
                buffer.append(")");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // TRIM becomes LTRIM(RTRIM(x)), removing leading and trailing spaces in two steps.
        if (methodNameI.compareTo("TRIM") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("LTRIM(RTRIM(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append("))");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("UCASE") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("UPPER(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("UPPER") == 0) {

            if (x.parameters.size() == 1) {
                buffer.append("UPPER(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // TO_DECIMAL, DECIMAL and DEC share one form. One argument gives CAST(x AS DECIMAL),
        // except that a NULL literal goes to formatNullExpr; three arguments give CAST(x AS
        // DECIMAL(p, s)), so (x, 10, 2) becomes CAST(x AS DECIMAL(10, 2)).
        if (methodNameI.compareTo("TO_DECIMAL") == 0 || methodNameI.compareTo("DECIMAL") == 0 || methodNameI.compareTo("DEC") == 0) {
            if (x.parameters.size() == 1) {
                if (!(x.parameters.get(0) instanceof SqlNullExpr)) {
                    buffer.append("CAST(");
                    formatExpr((SqlExpr) x.parameters.get(0));
                    buffer.append(" AS DECIMAL)");
                } else {
                    formatNullExpr((SqlNullExpr) (x.parameters.get(0)));
                }
            } else if (x.parameters.size() == 3) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(" AS DECIMAL(");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(2));
                buffer.append("))");
            } else {
                throw new FormaterException("TO_DECIMAL's parameters num: " + x.parameters.size());
            }
            return;
        }

        // TO_BLOB and BLOB write their single argument with no conversion, a NULL literal going to
        // formatNullExpr.
        if (methodNameI.compareTo("TO_BLOB") == 0 || methodNameI.compareTo("BLOB") == 0) {

            if (x.parameters.size() == 1) {
                if (x.parameters.get(0) instanceof SqlNullExpr) {
                    formatNullExpr((SqlNullExpr) (x.parameters.get(0)));
                } else {
                    formatExpr((SqlExpr) x.parameters.get(0));
                }
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // One argument becomes CONCAT('', x), which makes MySQL return the value as a string; a
        // NULL literal goes to formatNullExpr instead.
        if (methodNameI.compareTo("TOCHAR") == 0 || methodNameI.compareTo("TO_CHAR") == 0) {
            if (x.parameters.size() == 1) {
                if (x.parameters.get(0) instanceof SqlNullExpr) {
                    formatNullExpr((SqlNullExpr) (x.parameters.get(0)));
                } else {
                    buffer.append("CONCAT('', ");
                    formatExpr((SqlExpr) x.parameters.get(0));
                    buffer.append(")");
                }
                return;
            }

            // The format is read from the second argument's toString and compared
            // case-insensitively: YYYY-MM-DD becomes CONCAT('', DATE(x)) and YYYY-MM-DD HH24:MI:SS
            // becomes CONCAT('', TIMESTAMP(x)); a two-argument call with any other format ends in
            // the error below.
            if (x.parameters.size() == 2 && x.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD")) {
                buffer.append("CONCAT('', DATE(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append("))");
                return;
            }
            if (x.parameters.size() == 2 && x.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD HH24:MI:SS")) {
                buffer.append("CONCAT('', TIMESTAMP(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append("))");
                return;
            }

            // number format: TO_CHAR(value, 'NUMBER', style)
            if (x.parameters.size() == 3 && x.parameters.get(1).toString().equalsIgnoreCase("NUMBER")) {
                // For a text style, the '9' characters before the first D count the integer digits
                // and those after it the fraction digits, so style 999D99 gives DECIMAL(5, 2)
                // inside CONVERT(CAST(x AS ...), CHAR). A style that splits on D into more than
                // two parts, such as 9D9D9, is refused.
                if (x.parameters.get(2) instanceof SqlCharExpr) {
                    String style = x.parameters.get(2).toString();
                    if (!(style.split("D").length > 0 && style.split("D").length < 3))
                        throw new FormaterException("TO_CHAR()'s NUMBER style not valid.");
                    char[] integerStyle = style.split("D")[0].toCharArray();
                    char[] radixStyle = style.split("D").length > 1 ? style.split("D")[1].toCharArray() : new char[0];
                    int countInteger = 0;
                    for (int i = 0; i < integerStyle.length; i++) {
                        if (integerStyle[i] == '9') {
                            countInteger++;
                        }
                    }
                    int countradix = 0;
                    for (int i = 0; i < radixStyle.length; i++) {
                        if (radixStyle[i] == '9') {
                            countradix++;
                        }
                    }
                    //CONVERT(CAST(COLUMN_NAME AS DECIMAL(8,3)), CHAR)
                    buffer.append("CONVERT(");
                    buffer.append("CAST(");
                    formatExpr((SqlExpr) x.parameters.get(0));
                    buffer.append(" AS DECIMAL(");
                    buffer.append(countInteger + countradix);
                    buffer.append(", ");
                    buffer.append(countradix);
                    buffer.append("), CHAR");
                    buffer.append("))");
                    return;

                } else if (x.parameters.get(2) instanceof SqlIntExpr) {
                    // An integer third argument is used as the scale of a DECIMAL with a fixed
                    // precision of 38, and the result is converted to CHAR.
                    buffer.append("CONVERT(CAST(");
                    formatExpr((SqlExpr) x.parameters.get(0));
                    buffer.append(" AS DECIMAL(38, ");
                    formatExpr((SqlExpr) x.parameters.get(2));
                    buffer.append(")), CHAR)");
                    return;
                }
                return;
            }
            throw new FormaterException("ERROR");
        }

        // the optional second parameter is ignored
        if (methodNameI.compareTo("TONVARCHAR") == 0 || methodNameI.compareTo("TO_NVARCHAR") == 0) {
            if (x.parameters.size() == 1) {
                formatExpr((SqlExpr) x.parameters.get(0));
            } else if (x.parameters.size() == 2) {
                formatExpr((SqlExpr) x.parameters.get(0));
                return;

            } else {
                throw new FormaterException("Unrecognized parameters");
            }
            return;
        }

        // the optional second parameter is ignored
        if (methodNameI.compareTo("TOVARCHAR") == 0 || methodNameI.compareTo("TO_VARCHAR") == 0) {
            if (x.parameters.size() == 1) {
                formatExpr((SqlExpr) x.parameters.get(0));
            } else if (x.parameters.size() == 2) {
                formatExpr((SqlExpr) x.parameters.get(0));
                return;

            } else {
                throw new FormaterException("Unrecognized parameters");
            }
            return;
        }

        // CONVERT takes the target type first and the value second, and is written in MySQL order
        // CONVERT(value, type): DATETIME stays DATETIME, and VARCHAR, NVARCHAR, CHAR and NCHAR all
        // become CHAR. Any other type name, or a first argument that is not an identifier, is
        // refused.
        if (methodNameI.compareTo("CONVERT") == 0) {
            if (x.parameters.get(0) instanceof SqlIdentifierExpr) {
                SqlIdentifierExpr identExpr = (SqlIdentifierExpr) x.parameters.get(0);
                if (identExpr.value.compareToIgnoreCase("DATETIME") == 0) {
                    buffer.append("CONVERT(");
                    formatExpr((SqlExpr) x.parameters.get(1)); // value
                    buffer.append(", DATETIME)");
                    return;
                }
                if (identExpr.value.compareToIgnoreCase("VARCHAR") == 0 || identExpr.value.compareToIgnoreCase("NVARCHAR") == 0 || identExpr.value.compareToIgnoreCase("CHAR") == 0 || identExpr.value.compareToIgnoreCase("NCHAR") == 0) {
                    buffer.append("CONVERT(");
                    formatExpr((SqlExpr) x.parameters.get(1)); // value
                    buffer.append(", CHAR)");
                    return;
                }
                throw new FormaterException("unexpect expression:" + identExpr.value);
            } else {
                throw new FormaterException("unexpect parameter:" + x.parameters.get(0));
            }
        }

        // NEWID takes no arguments and becomes LOWER(uuid()), a lower-case UUID string with
        // hyphens.
        if (methodNameI.compareTo("NEWID") == 0) {
            if (x.parameters.size() == 0) {
                buffer.append("LOWER(uuid())");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }
        // NEWBOSID is written by name with its one argument through formatExpr.
        if (methodNameI.compareTo("NEWBOSID") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("NEWBOSID(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
            return;
        }

        // Arguments are appended through their toString form, not formatExpr, so none of this
        // formatter's identifier or literal rewriting applies; NOT_FIND_IN_SET below is written as
        // NOT FIND_IN_SET the same way.
        if (methodNameI.compareTo("FIND_IN_SET") == 0) {
            if (x.parameters.size() == 2) {
                buffer.append("FIND_IN_SET");
                buffer.append("(");
                buffer.append(x.parameters.get(0));
                buffer.append(",");
                buffer.append(x.parameters.get(1));
                buffer.append(") ");
            } else {
                throw new FormaterException("Unrecognized parameters");

            }
            return;
        }
        if (methodNameI.compareTo("NOT_FIND_IN_SET") == 0) {
            if (x.parameters.size() == 2) {
                buffer.append("NOT FIND_IN_SET");
                buffer.append("(");
                buffer.append(x.parameters.get(0));
                buffer.append(",");
                buffer.append(x.parameters.get(1));
                buffer.append(") ");
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
            return;
        }
        // ISNULL(a, b) becomes COALESCE(a, b), which returns b when a is NULL.
        if (methodNameI.compareTo("ISNULL") == 0) {
            if(x.parameters.size() == 2) {
                buffer.append("COALESCE(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }
        if (methodNameI.compareTo("NULLIF") == 0) {
            if(x.parameters.size() == 2) {
                buffer.append("NULLIF(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }
        // TO_NUMBER becomes CONVERT(x, DECIMAL), and TO_INT and TO_INTEGER wrap that same
        // conversion in FLOOR.
        if (methodNameI.compareTo("TO_NUMBER") == 0) {
            if(x.parameters.size() == 1) {
                buffer.append("CONVERT(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", DECIMAL)");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }
        if (methodNameI.compareTo("TO_INT") == 0 || methodNameI.compareTo("TO_INTEGER") == 0) {
            if(x.parameters.size() == 1) {
                buffer.append("FLOOR(CONVERT(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", DECIMAL))");
            } else {
                throw new FormaterException("ERROR");
            }
        } else {
            formeatUnkownMethodInvokeExpr(x);
        }
    }


	/*
	 * Writes the MySQL form of a date/time function call.
	 * Returns false when the function is not handled here.
	 */
	private boolean formatDateTimeFunc(String methodNameI, SqlMethodInvokeExpr expr) throws FormaterException
	{
		// A recognised name with an argument count it does not accept throws instead of falling
		// back. After a name has matched, the one way to return false is DATENAME whose datepart
		// is not an identifier.
		if(methodNameI.compareTo("CURDATE") == 0)
		{
			if(expr.parameters.size() == 0)
			{
				buffer.append("CURDATE()");
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("CURTIME") == 0)
		{
			if(expr.parameters.size() == 0)
			{
				// CURTIME is wrapped in CONCAT('', ...) so the time comes back as a string.
				buffer.append("CONCAT('', CURTIME())");
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("DATEADD") == 0 || methodNameI.compareTo("DATETIMEADD") == 0)
		{
			// With two arguments the second is a number of seconds added to the first, so
			// DATEADD(d, 90) becomes DATE_ADD(d, INTERVAL 90 SECOND).
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" SECOND)");
				
				return true;
			}
			
			// With three arguments the order is datepart, amount, date. The date is written first,
			// and the datepart, matched case-insensitively against aliases such as YY, MM, DD, HH,
			// MI and SS, picks the interval unit, so DATEADD(MM, 2, d) becomes DATE_ADD(d,
			// INTERVAL 2 MONTH).
			if(expr.parameters.size() == 3)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(2));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				
				SqlExpr datepartExpr = (SqlExpr)expr.parameters.get(0);
				if(datepartExpr instanceof SqlIdentifierExpr) 
				{
					String datepart = ((SqlIdentifierExpr) datepartExpr).value;
					if(datepart == null || datepart.length() == 0)
					{
						throw new FormaterException("illegal datepart.");
					}

					datepart = datepart.toUpperCase();
					if("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
					{
						buffer.append(" YEAR)");
					}
					else if("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
					{
						buffer.append(" MONTH)");
					}
					else if("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
					{
						buffer.append(" DAY)");
					}
					else if("HOUR".equals(datepart) || "HH".equals(datepart))
					{
						buffer.append(" HOUR)");
					}
					else if("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
					{
						buffer.append(" MINUTE)");
					}
					else if("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
					{
						buffer.append(" SECOND)");
					}
					else 
					{
						throw new FormaterException("not support datepart:" + datepart);
					}
				}
				else 
				{
					throw new FormaterException("illegal datepart.");
				}
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("DATEDIFF") == 0)
		{
			// Two arguments give the difference in seconds, since TIMESTAMPDIFF(SECOND, a, b)
			// computes b minus a.
			if(expr.parameters.size() == 2)
			{
				buffer.append("TIMESTAMPDIFF(SECOND, ");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(")");
				
				return true;
			}
			
			// With three arguments the first is a datepart identifier using the same aliases as
			// DATEADD, and the dates follow in order, so DATEDIFF(DD, a, b) becomes
			// TIMESTAMPDIFF(DAY, a, b), the whole days from a to b.
			if(expr.parameters.size() == 3)
			{
				if(!(expr.parameters.get(0) instanceof SqlIdentifierExpr))
				{
					throw new FormaterException("illegal datepart.");
				}
				buffer.append("TIMESTAMPDIFF(");
				
				SqlExpr datepartExpr = (SqlExpr)expr.parameters.get(0);
				if(datepartExpr instanceof SqlIdentifierExpr) 
				{
					String datepart = ((SqlIdentifierExpr) datepartExpr).value;
					if(datepart == null || datepart.length() == 0)
					{
						throw new FormaterException("illegal datepart.");
					}

					datepart = datepart.toUpperCase();
					if("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
					{
						buffer.append("YEAR");
					}
					else if("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
					{
						buffer.append("MONTH");
					}
					else if("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
					{
						buffer.append("DAY");
					}
					else if("HOUR".equals(datepart) || "HH".equals(datepart))
					{
						buffer.append("HOUR");
					}
					else if("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
					{
						buffer.append("MINUTE");
					}
					else if("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
					{
						buffer.append("SECOND");
					}
					else 
					{
						throw new FormaterException("not support datepart:" + datepart);
					}
				}
				
				buffer.append(", ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr)expr.parameters.get(2));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
		}
		else if(methodNameI.compareTo("MONTHS_BETWEEN") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				// The result counts month boundaries from the second date to the first.
				buffer.append("((YEAR(");
				// Worked through: a first date in month 2 of a year and a second date in month 11
				// of the year before give 1 * 12 + 2 - 11 = 3; the days within each month are
				// ignored.
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(") - YEAR(");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(")) * 12 + MONTH(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(") - MONTH(");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append("))");
				
				return true;
			}
			
			throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
		}
		else if(methodNameI.compareTo("DAYS_BETWEEN") == 0)
		{
			// DAYS_BETWEEN(a, b) is written DATEDIFF(b, a), which MySQL computes as b minus a in
			// days, so a later second date gives a positive count.
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATEDIFF(");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
		}
		
		else if(methodNameI.compareTo("DAYNAME") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("DAYNAME(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("DATENAME") == 0)
		{
			// DATENAME takes a datepart and a date, and each datepart maps to the MySQL function
			// that extracts that part, so the result is a number, not a name.
			if(expr.parameters.size() == 2)
			{
				SqlExpr datepartExpr = (SqlExpr)expr.parameters.get(0);
				if(datepartExpr instanceof SqlIdentifierExpr) 
				{
					String datepart = ((SqlIdentifierExpr) datepartExpr).value;
					if(datepart == null || datepart.length() == 0)
					{
						throw new FormaterException("illegal datepart.");
					}

					datepart = datepart.toUpperCase();
					
					if("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
					{
						buffer.append("YEAR(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
					{
						buffer.append("MONTH(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("QUARTER".equals(datepart) || "QQ".equals(datepart) || "Q".equals(datepart))
					{
						buffer.append("QUARTER(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("DAYOFYEAR".equals(datepart) || "DY".equals(datepart) || "Y".equals(datepart))
					{
						buffer.append("DAYOFYEAR(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
					{
						buffer.append("DAY(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					// WEEK is given + 1, so the week that MySQL's WEEK numbers 0 in its default
					// mode is reported as 1.
					if("WEEK".equals(datepart) || "WK".equals(datepart) || "WW".equals(datepart))
					{
						buffer.append("WEEK(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(") + 1");
						
						return true;
					}
					
					// MySQL WEEKDAY numbers Monday 0 to Sunday 6; ((w + 1) % 7 + 1) shifts this to
					// Sunday 1 through Saturday 7: Monday 0 gives 2, and Sunday 6 gives (7 % 7) +
					// 1 = 1.
					if("WEEKDAY".equals(datepart) || "DW".equals(datepart))
					{
						buffer.append("((WEEKDAY(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(") + 1) % 7 + 1)");
						
						return true;
					}
					
					if("HOUR".equals(datepart) || "HH".equals(datepart))
					{
						buffer.append("HOUR(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
					{
						buffer.append("MINUTE(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
					{
						buffer.append("SECOND(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					// MILLISECOND is written as MICROSECOND(x), MySQL's sub-second part counted in
					// microseconds.
					if("MILLISECOND".equals(datepart) || "MS".equals(datepart))
					{
						buffer.append("MICROSECOND(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					throw new FormaterException("not support datepart:" + datepart);
				}
				
				// a datepart that is not an identifier is left to the generic formatting
				return false;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("DAYOFMONTH") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("DAYOFMONTH(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("DAYOFWEEK") == 0
			|| methodNameI.compareTo("WEEKDAY") == 0)
		{
			// DAYOFWEEK and WEEKDAY use the same remapping as the DATENAME weekday case, Sunday 1
			// to Saturday 7.
			if(expr.parameters.size() == 1)
			{
				buffer.append("((WEEKDAY(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(") + 1) % 7 + 1)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("DAYOFYEAR") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("DAYOFYEAR(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("GETDATE") == 0)
		{
			// GETDATE and NOW both become NOW() and take no arguments.
			if(expr.parameters.size() == 0)
			{
				buffer.append("NOW()");
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("HOUR") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("HOUR(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("MINUTE") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("MINUTE(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("MONTH") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("MONTH(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("MONTHNAME") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("MONTHNAME(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("NOW") == 0)
		{
			if(expr.parameters.size() == 0)
			{
				buffer.append("NOW()");
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("QUARTER") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("QUARTER(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("SECOND") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("SECOND(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("WEEK") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("WEEK(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(") + 1");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("YEAR") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("YEAR(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("TO_DATE") == 0)
		{
			// TO_DATE takes one argument and is written CONVERT(x, DATETIME).
			if(expr.parameters.size() == 1)
			{
				buffer.append("CONVERT(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", DATETIME)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("MONTHS_BETWEEN") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("((YEAR(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(") - YEAR(");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(")) * 12 + ");
				
				buffer.append("MONTH(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(") - MONTH(");
				formatExpr((SqlExpr)expr.parameters.get(1));

				buffer.append("))");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("ADD_MONTHS") == 0)
		{
			// ADD_MONTHS, ADD_YEARS, ADD_DAYS, ADD_HOURS, ADD_MINUTES and ADD_SECONDS all write
			// DATE_ADD(date, INTERVAL amount UNIT) with the date first and the amount second, so
			// ADD_DAYS(d, 7) becomes DATE_ADD(d, INTERVAL 7 DAY).
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" MONTH)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("ADD_YEARS") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" YEAR)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("ADD_DAYS") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" DAY)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("ADD_HOURS") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" HOUR)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("ADD_MINUTES") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" MINUTE)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("ADD_SECONDS") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" SECOND)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
			
		// Reached only by names that matched none of the branches above.
		return false;
	}


    /**
     * Returns true once a math function is written and false for a name it does not handle; a
     * recognised name with a wrong argument count throws. Most names are written unchanged; ATN2
     * becomes ATAN2, POW becomes POWER, and the name GREATEAST is written as GREATEST.
     */
    private boolean formatMathFunc(String methodNameI, SqlMethodInvokeExpr expr) throws FormaterException {
        if (methodNameI.compareTo("ABS") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ABS(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ACOS") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ACOS(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ASIN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ASIN(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ATAN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ATAN(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ATN2") == 0 || methodNameI.compareTo("ATAN2") == 0) {
            if (expr.parameters.size() == 2) {
                this.buffer.append("ATAN2(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                this.formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("CEILING") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("CEILING(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("COS") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("COS(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("COT") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("COT(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DEGREE") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DEGREE(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("EXP") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("EXP(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("FLOOR") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("FLOOR(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("GREATEAST") == 0) {
            // GREATEST and LEAST take one or more arguments, written comma-separated.
            if (expr.parameters.size() > 0) {
                this.buffer.append("GREATEST(");
                for (int i = 0; i < expr.parameters.size(); ++i) {
                    if (i != 0) {
                        this.buffer.append(", ");
                    }
                    this.formatExpr((SqlExpr) expr.parameters.get(i));
                }
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LEAST") == 0) {
            if (expr.parameters.size() > 0) {
                this.buffer.append("LEAST(");
                for (int i = 0; i < expr.parameters.size(); ++i) {
                    if (i != 0) {
                        this.buffer.append(", ");
                    }
                    this.formatExpr((SqlExpr) expr.parameters.get(i));
                }
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("MOD") == 0) {
            if (expr.parameters.size() == 2) {
                this.buffer.append("MOD(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                this.formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }

        } else if (methodNameI.compareTo("LOG") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("LOG(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LOG10") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("LOG10(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("PI") == 0) {
            if (expr.parameters.size() == 0) {
                this.buffer.append("PI()");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("POW") == 0 || methodNameI.compareTo("POWER") == 0) {
            if (expr.parameters.size() == 2) {
                this.buffer.append("POWER(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                this.formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("RADIANS") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("RADIANS(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("RAND") == 0) {
            // RAND takes no argument or one seed.
            if (expr.parameters.size() == 0) {
                this.buffer.append("RAND()");

                return true;
            } else if (expr.parameters.size() == 1) {
                this.buffer.append("RAND(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ROUND") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ROUND(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else if (expr.parameters.size() == 2) {
                this.buffer.append("ROUND(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                this.formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SIGN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("SIGN(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SIN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("SIN(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SQRT") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("SQRT(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("TAN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("TAN(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("TRUNCATE") == 0) {
            if (expr.parameters.size() == 2) {
                this.buffer.append("TRUNCATE(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                this.formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");

                return true;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        return false;
    }

    /**
     * Overrides binary expression output for MySQL. Modulus becomes MOD, concatenation CONCAT, IS
     * and IS NOT become NULL tests, an Add with a text operand becomes CONCAT, OR chains are
     * flattened, and equality, dot, ESCAPE and AS are written without braces; the rest go out as
     * left operator right, in parentheses when appendBrace is set.
     */
    protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
        if (expr.operator == SqlBinaryOperator.Modulus) {
            this.buffer.append("MOD(");
            this.formatExpr(expr.left);
            this.buffer.append(", ");
            this.formatExpr(expr.right);
            this.buffer.append(")");

            return;
        } else if (expr.operator == SqlBinaryOperator.Concat) {
            this.buffer.append("CONCAT(");
            this.formatExpr(expr.left);
            this.buffer.append(", ");
            this.formatExpr(expr.right);
            this.buffer.append(")");

            return;
        } else if (expr.operator == SqlBinaryOperator.Is) {
            // The right operand is not written: IS always gives (left IS NULL) and IS NOT gives
            // (left IS NOT NULL).
            this.buffer.append("(");
            this.formatExpr(expr.left);
            this.buffer.append(" IS NULL)");
            return;
        } else if (expr.operator == SqlBinaryOperator.IsNot) {
            this.buffer.append("(");
            this.formatExpr(expr.left);
            this.buffer.append(" IS NOT NULL)");
            return;
        } else if (expr.operator == SqlBinaryOperator.Add) {
            // Plus is treated as concatenation when there is a text clue: a string literal on
            // either side, a left call to one of the listed string functions, a right call to
            // CHAR, or an operand that is a binary expression with a string literal directly under
            // it. So 'a' + col becomes CONCAT('a', col), and (col + 'x') + n becomes
            // CONCAT(CONCAT(col, 'x'), n) because the inner addition passes through this method
            // again, while 1 + 2 stays arithmetic.
            if (expr.left instanceof SqlCharExpr || expr.left instanceof SqlNCharExpr || expr.right instanceof SqlCharExpr
                    || expr.right instanceof SqlNCharExpr) {
                this.buffer.append("CONCAT(");
                this.formatExpr(expr.left);
                this.buffer.append(", ");
                this.formatExpr(expr.right);
                this.buffer.append(")");

                return;
            } else if (expr.left instanceof SqlMethodInvokeExpr) {
                SqlMethodInvokeExpr funcExpr = (SqlMethodInvokeExpr) expr.left;
                // Function names are compared case-sensitively as stored in the node, unlike the
                // upper-cased matching in formatMethodInvokeExpr.
                if (funcExpr.methodName.equals("CHAR") || funcExpr.methodName.equals("LTRIM") || funcExpr.methodName.equals("RTRIM") || funcExpr.methodName.equals("LCASE")
                        || funcExpr.methodName.equals("LOWER") || funcExpr.methodName.equals("UPPER") || funcExpr.methodName.equals("UCASE") || funcExpr.methodName.equals("SUBSTR")) {
                    this.buffer.append("CONCAT(");
                    this.formatExpr(expr.left);
                    this.buffer.append(", ");
                    this.formatExpr(expr.right);
                    this.buffer.append(")");

                    return;
                }
            }

            if (expr.right instanceof SqlMethodInvokeExpr) {
                SqlMethodInvokeExpr funcExpr = (SqlMethodInvokeExpr) expr.right;
                if (funcExpr.methodName.equals("CHAR")) {
                    this.buffer.append("CONCAT(");
                    this.formatExpr(expr.left);
                    this.buffer.append(", ");
                    this.formatExpr(expr.right);
                    this.buffer.append(")");

                    return;
                }
            }

            if (expr.left instanceof SqlBinaryOpExpr) {
                SqlBinaryOpExpr binaryOpExpr = (SqlBinaryOpExpr) expr.left;
                if (binaryOpExpr.left instanceof SqlCharExpr || binaryOpExpr.left instanceof SqlNCharExpr || binaryOpExpr.right instanceof SqlCharExpr
                        || binaryOpExpr.right instanceof SqlNCharExpr) {
                    this.buffer.append("CONCAT(");
                    this.formatExpr(expr.left);
                    this.buffer.append(", ");
                    this.formatExpr(expr.right);
                    this.buffer.append(")");

                    return;
                }
            }

            if (expr.right instanceof SqlBinaryOpExpr) {
                SqlBinaryOpExpr binaryOpExpr = (SqlBinaryOpExpr) expr.right;
                if (binaryOpExpr.left instanceof SqlCharExpr || binaryOpExpr.left instanceof SqlNCharExpr || binaryOpExpr.right instanceof SqlCharExpr
                        || binaryOpExpr.right instanceof SqlNCharExpr) {
                    this.buffer.append("CONCAT(");
                    this.formatExpr(expr.left);
                    this.buffer.append(", ");
                    this.formatExpr(expr.right);
                    this.buffer.append(")");

                    return;
                }
            }
        }

        if (expr.operator == SqlBinaryOperator.BooleanOr) {
            if (appendBrace) {
                this.buffer.append("(");
            }

            // Chained ORs are flattened iteratively; pending right operands wait on the list
            List list = new ArrayList();

            // The list is a stack of pending right operands. Walking down left-nested ORs pushes
            // each right side; a non-OR left side is written followed by OR; when a branch ends,
            // another OR is written and the newest pending operand popped. For ((a OR b) OR c), c
            // is pushed, a and b are written, then c is popped, giving a OR b OR c with no inner
            // parentheses and no recursion per OR.
            for (SqlExpr sqlExpr = expr; sqlExpr != null || !list.isEmpty(); ) {
                while (sqlExpr != null) {
                    // Operands that are not ORs, including AND expressions, are written through
                    // formatExpr, whose own bracing decides their parentheses.
                    if (!(sqlExpr instanceof SqlBinaryOpExpr)) {
                        this.formatExpr(sqlExpr);
                        sqlExpr = null;
                        continue;
                    }

                    SqlBinaryOpExpr sqlBExpr = (SqlBinaryOpExpr) sqlExpr;
                    if (sqlBExpr.operator == SqlBinaryOperator.BooleanOr) {
                        if (sqlBExpr.left instanceof SqlBinaryOpExpr) {
                            SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) sqlBExpr.left;
                            if (binaryOpLeft.operator == SqlBinaryOperator.BooleanOr) {
                                list.add(sqlBExpr.right);
                                sqlExpr = binaryOpLeft;
                            } else {
                                this.formatExpr(binaryOpLeft);
                                this.buffer.append(" OR ");
                                sqlExpr = sqlBExpr.right;
                            }
                        } else {
                            this.formatExpr(sqlBExpr.left);
                            this.buffer.append(" OR ");
                            sqlExpr = sqlBExpr.right;
                        }
                    } else {
                        this.formatExpr(sqlExpr);
                        sqlExpr = null;
                    }
                }

                if (!(list.isEmpty())) {
                    this.buffer.append(" OR ");

                    sqlExpr = (SqlExpr) list.remove(list.size() - 1);
                }
            }

            if (appendBrace)
                this.buffer.append(")");

            return;
        }
        // Equality is written without surrounding parentheses whatever appendBrace says.
        if (expr.operator == SqlBinaryOperator.Equality) {
            this.formatExpr(expr.left);
            this.buffer.append(" = ");
            this.formatExpr(expr.right);
            return;
        }
        if (expr.operator == SqlBinaryOperator.Dot) {
            this.formatExpr(expr.left);
            this.buffer.append(".");
            this.formatExpr(expr.right);
            return;
        }
        // ESCAPE passes false as formatExpr's second argument for both sides.
        if (expr.operator == SqlBinaryOperator.Escape) {
            this.formatExpr(expr.left, false);
            this.buffer.append(" ESCAPE ");
            this.formatExpr(expr.right, false);
            return;
        }
        // An AS alias given as an identifier or a string literal is written bare and upper-cased,
        // so x AS 'total' gives x AS TOTAL; any other right operand is formatted normally.
        if ((expr.operator == SqlBinaryOperator.As) && (expr.right instanceof SqlIdentifierExpr)) {
            this.formatExpr(expr.left);
            this.buffer.append(" AS ");
            String alias = ((SqlIdentifierExpr) expr.right).value.toUpperCase();
            this.buffer.append(alias);
            return;
        }

        if ((expr.operator == SqlBinaryOperator.As) && (expr.right instanceof SqlCharExpr)) {
            this.formatExpr(expr.left);
            this.buffer.append(" AS ");
            String alias = ((SqlCharExpr) expr.right).text.toUpperCase();
            this.buffer.append(alias);
            return;
        }

        if ((expr.operator == SqlBinaryOperator.As) && (expr.right instanceof SqlNCharExpr)) {
            this.formatExpr(expr.left);
            this.buffer.append(" AS ");
            String alias = ((SqlNCharExpr) expr.right).text.toUpperCase();
            this.buffer.append(alias);
            return;
        }

        if (expr.operator == SqlBinaryOperator.As) {
            this.formatExpr(expr.left);
            this.buffer.append(" AS ");
            this.formatExpr(expr.right);
            return;
        }
        // Remaining operators are written as left operator right, wrapped in parentheses only when
        // appendBrace is true; bitwise operators and any operator with no case are refused.
        if (appendBrace)
            this.buffer.append("(");
        this.formatExpr(expr.left);

        switch (expr.operator) {
            case SqlBinaryOperator.Add:
                this.buffer.append(" + ");

                break;
            case SqlBinaryOperator.As:
                this.buffer.append(" AS ");

                break;
            case SqlBinaryOperator.Assignment:
                this.buffer.append(" = ");

                break;
            case SqlBinaryOperator.BitwiseAnd:
                throw new FormaterException("not support");
            case SqlBinaryOperator.BitwiseOr:
                throw new FormaterException("not support");
            case SqlBinaryOperator.BitwiseXor:
                throw new FormaterException("not support");
            case SqlBinaryOperator.BooleanAnd:
                this.buffer.append(" AND ");

                break;
            case SqlBinaryOperator.BooleanOr:
                this.buffer.append(" OR ");

                break;
            case SqlBinaryOperator.Divide:
                this.buffer.append(" / ");

                break;
            case SqlBinaryOperator.Equality:
                this.buffer.append(" = ");

                break;
            case SqlBinaryOperator.GreaterThan:
                this.buffer.append(" > ");

                break;
            case SqlBinaryOperator.GreaterThanOrEqual:
                this.buffer.append(" >= ");

                break;
            case SqlBinaryOperator.LessThan:
                this.buffer.append(" < ");

                break;
            case SqlBinaryOperator.LessThanOrEqual:
                this.buffer.append(" <= ");

                break;
            case SqlBinaryOperator.LessThanOrGreater:
                this.buffer.append(" <> ");

                break;
            case 17:
                throw new FormaterException("not support");
            case SqlBinaryOperator.Like:
                this.buffer.append(" LIKE ");
                break;
            case SqlBinaryOperator.RightShift:
                this.buffer.append(" >> ");

                break;
            case SqlBinaryOperator.Dot:
                this.buffer.append(".");

                break;
            case SqlBinaryOperator.Modulus:
                this.buffer.append(" % ");

                break;
            case SqlBinaryOperator.Multiply:
                this.buffer.append(" * ");

                break;
            case SqlBinaryOperator.NotEqual:
                this.buffer.append(" != ");

                break;
            case SqlBinaryOperator.NotLessThan:
                this.buffer.append(" !< ");

                break;
            case SqlBinaryOperator.NotGreaterThan:
                this.buffer.append(" !> ");

                break;
            case SqlBinaryOperator.Subtract:
                this.buffer.append(" - ");

                break;
            case SqlBinaryOperator.Union:
                this.buffer.append(" UNION ");
                break;
            case SqlBinaryOperator.NotLike:
                this.buffer.append(" NOT LIKE ");
                break;
            default:
                throw new FormaterException("not support");
        }

        this.formatExpr(expr.right);
        if (appendBrace)
            this.buffer.append(")");
    }

    /**
     * Writes CREATE, optionally TEMPORARY, TABLE name (columns and constraints) and an optional
     * TABLESPACE clause. tempTable is computed before the name is shortened, so the tablespace
     * choice below still knows the table was temporary.
     */
    protected void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
        validateCreateTableStmt(stmt);
        boolean tempTable = UUTN.isTempTable(stmt.name);

        this.buffer.append("CREATE");
        // The global test runs first: such a name loses its first two characters, a name
        // recognised only as temporary loses its first character, and both get TEMPORARY.
        if (UUTN.isGlobalTempTable(stmt.name)) {
            this.buffer.append(" TEMPORARY");
            // stmt.name now holds the prefix-free name for everything below.
            stmt.name = stmt.name.substring(2);
        } else if (UUTN.isTempTable(stmt.name)) {
            this.buffer.append(" TEMPORARY");
            stmt.name = stmt.name.substring(1);
        }

        if (stmt.name.indexOf(" ") >= 0) {
            this.buffer.append(" TABLE [");
            this.buffer.append(stmt.name);
            this.buffer.append("] (");
        } else {
            this.buffer.append(" TABLE ");
            this.buffer.append(stmt.name);
            this.buffer.append(" (");
        }

        boolean flag = false;
        for (Iterator iterator = stmt.columnList.iterator(); iterator.hasNext(); ) {
            if (flag) {
                this.buffer.append(", ");
            }
            SqlColumnDef column = (SqlColumnDef) iterator.next();
            formatColumnDef(column);
            flag = true;
        }

        formatTableConstraintList(stmt.constraintList);
        this.buffer.append(")");

        // A temporary table takes the temporary tablespace from options when that yields one;
        // otherwise, and for every other table, the statement's own tablespace is used, and
        // nothing is written when it is null or empty.
        String ts = null;
        if (tempTable && (this.options != null)) {
            ts = this.options.getTempTableSpace();
        }
        if (ts == null) {
            ts = stmt.tableSpace;
        }
        formatTableSpace(ts);
    }


    /**
     * Writes TABLESPACE and the name only for a non-empty name; CREATE TABLE and CREATE INDEX both
     * use it.
     */
    protected final void formatTableSpace(String tableSpace) {
        if ((tableSpace != null) && (tableSpace.length() > 0))
            this.buffer.append(" TABLESPACE " + tableSpace);
    }


	/**
	 * Writes CREATE, optionally UNIQUE, INDEX name ON table (keys). Keys with a Chinese sort mode
	 * are wrapped in CONVERT(... USING GBK) as in ORDER BY, a non-zero mode adds DESC, and
	 * ascending keys get no keyword. Only an index on a temporary table gets a tablespace, taken
	 * from options.
	 */
	@Override
    protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt) throws FormaterException {
		if (stmt.isUnique) {
			this.buffer.append("CREATE UNIQUE INDEX ");
		} else {
			this.buffer.append("CREATE INDEX ");
		}
		
		this.buffer.append(stmt.indexName);
		this.buffer.append(" ON ");
		this.buffer.append(stmt.tableName);
		this.buffer.append(" (");
		boolean flag = false;
		Iterator iterator = stmt.itemList.iterator();
		// The loop breaks when the iterator is exhausted, writing a comma before every key but the
		// first.
		do {
			if (!iterator.hasNext()) {
				break;
			}

			if (flag) {
				this.buffer.append(", ");
			}

			SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
			if (orderByIterm.chineseOrderByMode != -1) {
				this.buffer.append("CONVERT(");
				formatExpr(orderByIterm.expr);
				this.buffer.append(" USING ");
				if (orderByIterm.chineseOrderByMode == 2) {
					this.buffer.append("GBK)");
				} else if (orderByIterm.chineseOrderByMode == 3) {
					this.buffer.append("GBK)");
				} else if (orderByIterm.chineseOrderByMode == 4) {
					this.buffer.append("GBK)");
				}
			} else {
				formatExpr(orderByIterm.expr);
			}

			if (orderByIterm.mode != 0) {
				this.buffer.append(" DESC");
			}

			flag = true;
		} while (true);

		this.buffer.append(")");
		String ts = null;
		if (UUTN.isTempTable(stmt.tableName) && options != null) {
			ts = options.getTempTableSpace();
		}
		formatTableSpace(ts);		
	}
	
	/**
	 * Each constraint is written after ", ", so in CREATE TABLE the constraints follow the column
	 * definitions inside the same parentheses; an empty collection writes nothing.
	 */
	protected final void formatTableConstraintList(Collection constraintList) throws FormaterException {
		Iterator constraintIterator = constraintList.iterator();
		while (constraintIterator.hasNext()) {
			SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator.next();
			this.buffer.append(", ");
			formatTableConstraint(constraint);
		}
	}

	/**
	 * Writes one table constraint: an optional CONSTRAINT name, checked first by
	 * validConstraintName, followed by PRIMARY KEY, UNIQUE, FOREIGN KEY ... REFERENCES or CHECK
	 * with their column lists. Clustered and non-clustered primary keys are written alike, and any
	 * other constraint class is refused.
	 */
	protected void formatTableConstraint(SqlTableConstraint constraint) throws FormaterException {
		validConstraintName(constraint.name);
		if (constraint.name != null && constraint.name.length() != 0) {
			this.buffer.append("CONSTRAINT ");
			this.buffer.append(constraint.name);
		}

		if (constraint instanceof SqlTablePrimaryKey) {
			SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;
			if (primaryKey.clustered) {
				this.buffer.append(" PRIMARY KEY (");
			} else {
				this.buffer.append(" PRIMARY KEY (");
			}

			boolean flag = false;
			Iterator iterator = primaryKey.columnList.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}

				if (flag) {
					this.buffer.append(", ");
				}

				String columnName = (String) iterator.next();
				this.buffer.append(columnName);
				flag = true;
			} while (true);

			this.buffer.append(")");
		} else if (constraint instanceof SqlTableUnique) {
			SqlTableUnique unique = (SqlTableUnique) constraint;
			this.buffer.append(" UNIQUE (");
			boolean flag = false;
			Iterator iterator = unique.columnList.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				if (flag) {
					this.buffer.append(", ");
				}
				String columnName = (String) iterator.next();
				this.buffer.append(columnName);
				flag = true;
			} while (true);

			this.buffer.append(")");
		} else if (constraint instanceof SqlTableUnique) {
			SqlTableUnique unique = (SqlTableUnique) constraint;
			this.buffer.append(" UNIQUE (");
			boolean flag = false;
			Iterator iterator = unique.columnList.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				if (flag) {
					this.buffer.append(", ");
				}
				String columnName = (String) iterator.next();
				this.buffer.append(columnName);
				flag = true;
			} while (true);

			this.buffer.append(")");
		} else if (constraint instanceof SqlTableForeignKey) {
			// A foreign key lists its own columns, then REFERENCES the referenced table with its
			// columns in the same order, as in FOREIGN KEY (a, b) REFERENCES t (x, y).
			SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;
			this.buffer.append(" FOREIGN KEY (");
			boolean flag = false;
			Iterator iterator = foreignKey.columnList.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}

				if (flag) {
					this.buffer.append(", ");
				}

				String columnName = (String) iterator.next();
				this.buffer.append(columnName);
				flag = true;
			} while (true);

			this.buffer.append(")");
			this.buffer.append(" REFERENCES ");
			this.buffer.append(foreignKey.refTableName);
			this.buffer.append(" (");
			flag = false;
			iterator = foreignKey.refColumnList.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}

				if (flag) {
					this.buffer.append(", ");
				}

				String refColumnName = (String) iterator.next();
				this.buffer.append(refColumnName);
				flag = true;
			} while (true);

			this.buffer.append(")");
		} else {
			if (!(constraint instanceof SqlTableCheck)) {
				throw new FormaterException("TODO");
			}

			// The check expression is written with false as formatExpr's second argument, inside
			// CHECK ( ... ).
			SqlTableCheck check = (SqlTableCheck) constraint;
			this.buffer.append(" CHECK (");
			formatExpr(check.expr, false);
			this.buffer.append(")");
		}
	}

	/**
	 * Reports whether tabName, compared case-insensitively, occurs in a table source: a simple
	 * source matches by name, a join searches left then right, and a sub-query source searches the
	 * FROM of a plain select; unions and other sources give false. Aliases are not compared.
	 * formatUpdateStmt uses it to find sub-queries that read the table being updated.
	 */
	private boolean hasTableSource(SqlTableSourceBase tableSource, String tabName) {
		boolean flag;

		if (tableSource instanceof SqlTableSource) {
			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
			return simpleTableSource.name.equalsIgnoreCase(tabName);
		} else if (tableSource instanceof SqlJoinedTableSource) {
			SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
			flag = hasTableSource(joinedTable.left, tabName);
			if (!flag) {
				flag = hasTableSource(joinedTable.right, tabName);
			}
			return flag;
		} else if (tableSource instanceof SqlSubQueryTableSource) {
			SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
			if (subQueryTableSource.subQuery instanceof SqlSelect) {
				return hasTableSource(((SqlSelect) subQueryTableSource.subQuery).tableSource, tabName);
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Writes a table source. Simple sources naming KSQL catalog tables become INFORMATION_SCHEMA
	 * tables, or derived tables limited to the current schema; any other name is written as given.
	 * Joins recurse left then right with the join keyword between and an optional ON condition,
	 * and sub-query sources are formatted in parentheses.
	 */
	@Override
	protected final void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
		if (tableSource instanceof SqlTableSource) {
			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;

			String sAlias = "";

			// The derived table reports TABLE_XTYPE U for base tables and V for any other table
			// type.
			if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
				// USER_TABLES VIEW (MYSQL)
				this.buffer.append(
						"(select TABLE_NAME, case when TABLE_TYPE = 'BASE TABLE' then 'U' else 'V' end TABLE_XTYPE, TABLE_SCHEMA from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = SCHEMA())");
				sAlias = " AS KSQL_USERTABLES";
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
				this.buffer.append("INFORMATION_SCHEMA.COLUMNS");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.TABLECOLUMNDEFAULTVALUE.value)) {
				this.buffer.append("INFORMATION_SCHEMA.COLUMNS");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {				
				this.buffer.append("INFORMATION_SCHEMA.STATISTICS");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.INDCOLUMNS.value)) {
				this.buffer.append("INFORMATION_SCHEMA.STATISTICS");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
				this.buffer.append("INFORMATION_SCHEMA.TABLE_CONSTRAINTS");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.USERVIEWS.value)){
				this.buffer.append("(select * from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = SCHEMA() )");
				sAlias = " AS KSQL_USERVIEWS";
			} else {
				String name = simpleTableSource.name;
				this.buffer.append(name);
			}

			// The default alias, KSQL_USERTABLES or KSQL_USERVIEWS, is used only when the source
			// has no alias of its own; for the other catalog tables and ordinary names the default
			// is empty, so nothing is added.
			if (simpleTableSource.alias == null || simpleTableSource.alias.length() == 0) {
				this.buffer.append(sAlias); 
			} else {
				this.buffer.append(" AS ");
				String alias = simpleTableSource.alias;
				this.buffer.append(alias);
			}
		} else if (tableSource instanceof SqlJoinedTableSource) {
			SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
			formatTableSource(joinedTable.left);
			// The join keyword comes from joinType; COMMA_JOIN writes a plain comma and any other
			// value is refused.
			switch (joinedTable.joinType) {
			case SqlJoinedTableSource.INNER_JOIN:
				this.buffer.append(" INNER JOIN ");
				break;
			case SqlJoinedTableSource.LEFT_OUTER_JOIN:
				this.buffer.append(" LEFT OUTER JOIN ");
				break;
			case SqlJoinedTableSource.RIGHT_OUTER_JOIN:
				this.buffer.append(" RIGHT OUTER JOIN ");
				break;
			case SqlJoinedTableSource.FULL_OUTER_JOIN:
				this.buffer.append(" FULL OUTER JOIN ");
				break;

			case SqlJoinedTableSource.COMMA_JOIN:
				this.buffer.append(", ");
				break;

			default:
				throw new FormaterException("error");
			}
			formatTableSource(joinedTable.right);

			if (joinedTable.condition != null) {
				this.buffer.append(" ON ");
				formatExpr(joinedTable.condition);
			}
		} else if (tableSource instanceof SqlSubQueryTableSource) {
			SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
			this.buffer.append("(");
			formatSelectBase(subQueryTableSource.subQuery);
			this.buffer.append(")");

			// The sub-query alias follows AS whenever it is not null.
			if (tableSource.alias != null) {
				this.buffer.append(" AS ");
				String alias = tableSource.alias;
				this.buffer.append(alias);
			}
		} else {
			throw new FormaterException("error");
		}
	}

	/**
	 * Prior-row references are refused, as are hierarchical clauses in formatSelect.
	 */
	@Override
	protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr) throws FormaterException {
		throw new FormaterException("Not Support. PriorIdentifierExpr");
	}

	/**
	 * Writes a block as its declarations, then its statements, then a DEALLOCATE for each cursor.
	 * Every declaration, statement and deallocation ends with a semicolon and a newline, and a
	 * blank line follows the declarations when there are any.
	 */
	@Override
	protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
		if (stmt.declItemList != null && stmt.declItemList.size() > 0) {
			int size = stmt.declItemList.size();
			for (int i = 0; i < size; ++i) {
				SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);
				if (item instanceof SqlBlockStmt.DeclVarItem) {
					SqlBlockStmt.DeclVarItem varItem = (SqlBlockStmt.DeclVarItem) item;
					this.buffer.append("DECLARE ");
					String name = varItem.name;
					this.buffer.append(name);
					this.buffer.append(" ");

					// Variable types follow much the same mapping as formatColumnDef, but IMAGE
					// gives BLOB, NCHAR stays NCHAR and SMALLDATETIME gives DATETIME; names not
					// listed are copied unchanged.
					if (varItem.dataType.equalsIgnoreCase("BIGINT")) {
						this.buffer.append("BIGINT(20)");
					} else if (varItem.dataType.equalsIgnoreCase("BINARY")) {
						this.buffer.append("BINARY (");
						this.buffer.append(varItem.length);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("BIT")) {
						this.buffer.append("BIT");
					} else if (varItem.dataType.equalsIgnoreCase("CHAR")) {
						this.buffer.append("CHAR (");
						this.buffer.append(varItem.length);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("DATETIME")) {
						this.buffer.append("DATETIME");
					} else if (varItem.dataType.equalsIgnoreCase("DECIMAL")) {
						this.buffer.append("DECIMAL (");
						this.buffer.append(varItem.precision);
						this.buffer.append(", ");
						this.buffer.append(varItem.scale);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("FLOAT")) {
						this.buffer.append("FLOAT");
					} else if (varItem.dataType.equalsIgnoreCase("IMAGE")) {
						this.buffer.append("BLOB");
					} else if (varItem.dataType.equalsIgnoreCase("INT")) {
						this.buffer.append("INT");
					} else if (varItem.dataType.equalsIgnoreCase("NCHAR")) {
						this.buffer.append("NCHAR (");
						this.buffer.append(varItem.length);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("NTEXT")) {
						this.buffer.append("LONGTEXT");
					} else if (varItem.dataType.equalsIgnoreCase("NUMERIC")) {
						this.buffer.append("NUMERIC (");
						this.buffer.append(varItem.precision);
						this.buffer.append(", ");
						this.buffer.append(varItem.scale);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("NVARCHAR")) {
						this.buffer.append("VARCHAR (");
						this.buffer.append(varItem.length);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("REAL")) {
						this.buffer.append("REAL");
					} else if (varItem.dataType.equalsIgnoreCase("SMALLDATETIME")) {
						this.buffer.append("DATETIME");
					} else if (varItem.dataType.equalsIgnoreCase("SMALLINT")) {
						this.buffer.append("SMALLINT");
					} else if (varItem.dataType.equalsIgnoreCase("TEXT")) {
						this.buffer.append("LONGTEXT");
					} else if (varItem.dataType.equalsIgnoreCase("TIMESTAMP")) {
						this.buffer.append("TIMESTAMP");
					} else if (varItem.dataType.equalsIgnoreCase("TINYINT")) {
						this.buffer.append("TINYINT");
					} else if (varItem.dataType.equalsIgnoreCase("UNIQUEIDENTIFIER")) {
						this.buffer.append("UNIQUEIDENTIFIER");
					} else if (varItem.dataType.equalsIgnoreCase("VARCHAR")) {
						this.buffer.append("VARCHAR (");
						this.buffer.append(varItem.length);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("VARBINARY")) {
						this.buffer.append("VARBINARY (");
						this.buffer.append(varItem.length);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("BLOB")) {
						this.buffer.append("LONGBLOB");
					} else if (varItem.dataType.equalsIgnoreCase("CLOB")) {
						this.buffer.append("LONGTEXT");
					} else if (varItem.dataType.equalsIgnoreCase("NCLOB")) {
						this.buffer.append("LONGTEXT");
					} else if (varItem.dataType.equalsIgnoreCase("XMLTYPE")
							|| varItem.dataType.equalsIgnoreCase("XML")) {
						this.buffer.append("LONGTEXT");
					} else {
						this.buffer.append(varItem.dataType);
					}

					// A variable default is written after DEFAULT through formatExpr; no NEWID
					// check is made here.
					if (varItem.defaultValueExpr != null) {
						this.buffer.append(" DEFAULT ");
						formatExpr(varItem.defaultValueExpr);
					}
				} else if (item instanceof SqlBlockStmt.DeclCurItem) {					
					SqlBlockStmt.DeclCurItem curItem = (SqlBlockStmt.DeclCurItem) item;
					this.buffer.append("DECLARE ");
					String name = curItem.name;
					// A leading @ is dropped from the cursor name; the query after CURSOR FOR goes
					// through formatSelectBase.
					if (name != null && name.length() > 0 && name.charAt(0) == '@') {
						name = name.substring(1);
						this.buffer.append(name);
					} else {
						this.buffer.append(name);
					}
					this.buffer.append(" CURSOR FOR ");
					formatSelectBase(curItem.select);
				} else {
					throw new FormaterException("unexpected statement: '" + item + "'");
				}
				this.buffer.append(";\n");
			}

			this.buffer.append("\n");
		}		
		int size = stmt.stmtList.size();
		for (int i = 0; i < size; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			formatStmt(itemStmt);
			this.buffer.append(";\n");
		}
		
		// DEALLOCATE is written only for cursor declarations, in declaration order, using
		// item.name as stored.
		if (stmt.declItemList != null && stmt.declItemList.size() > 0) {
			int size1 = stmt.declItemList.size();
			for (int i = 0; i < size1; ++i) {
				SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);
				if (item instanceof SqlBlockStmt.DeclCurItem) {
					this.buffer.append("DEALLOCATE ");
					this.buffer.append(item.name);
					this.buffer.append(";\n");
				}
			}
		}
	}

	/**
	 * Writes SET variable = value with both sides through formatExpr.
	 */
	@Override
	protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
		this.buffer.append("SET ");
		formatExpr(stmt.variant);
		this.buffer.append(" = ");
		formatExpr(stmt.value);
	}

	/**
	 * Writes an identifier, replacing each KSQL pseudo column name, matched case-insensitively,
	 * with its INFORMATION_SCHEMA column name. A name starting with a double quote is upper-cased
	 * with its quotes kept, so "ab" becomes "AB"; other names are written as they are.
	 */
	@Override
	protected void formatIdentifierExpr(SqlExpr expr) {
		String ident = ((SqlIdentifierExpr) expr).value;
		if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
			ident = "COLUMN_NAME";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
			ident = "COLUMN_DEFAULT";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
			ident = "IS_NULLABLE";
                } else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
			ident = "TABLE_NAME";
                } else if (ident.equalsIgnoreCase(Token.INDNAME.value)) {
			ident = "INDEX_NAME";
                } else if (ident.equalsIgnoreCase(Token.TABNAME.value)) {
			ident = "TABLE_NAME";
                } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
			ident = "CONSTRAINT_NAME";
                } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
			ident = "TABLE_NAME";
                } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
			ident = "CONSTRAINT_TYPE";
			}

		if (ident == null || ident.length() == 0 || ident.charAt(0) != '"') {			
			this.buffer.append(ident);
		} else {
			this.buffer.append(ident.toUpperCase());
		}
	}

	/**
	 * Writes a quoted string literal. The four KSQL constraint type codes become the words stored
	 * in INFORMATION_SCHEMA.TABLE_CONSTRAINTS.CONSTRAINT_TYPE, such as PRIMARY KEY, so a catalog
	 * filter on the type matches; the text is upper-cased when the context holds any value under
	 * toUpperCase.
	 */
	@Override
	protected void formatChar(SqlCharExpr expr) throws FormaterException {
		String text = expr.text;

		if (text.equalsIgnoreCase(Token.KSQL_CT_P.value)) {
			text = "PRIMARY KEY";
		} else if (text.equalsIgnoreCase(Token.KSQL_CT_F.value)) {
			text = "FOREIGN KEY";
		} else if (text.equalsIgnoreCase(Token.KSQL_CT_U.value)) {
			text = "UNIQUE";
		} else if (text.equalsIgnoreCase(Token.KSQL_CT_C.value)) {
			text = "CHECK";
		} 

		this.buffer.append("'");
		if (context.get("toUpperCase") != null) {
					this.buffer.append(text.toUpperCase());
		} else {
			this.buffer.append(text);
		}
		this.buffer.append("'");
	}


    /**
     * 说明：MySQL语句处理类
     */
	private static String getRandomString() {
		// Seeds a new Random from the current time in milliseconds, OR-ing the high 32 bits onto
		// the low 32, and returns nextInt(1000000000) as a decimal string: a value from 0 to
		// 999999999 with no leading zeros, so its length varies. formatIfStmt appends it to the
		// procedure name.
		long tick = new Date().getTime();
		Random ran = new Random((int) (tick & 0xFFFFFFFF) | (int) (tick >> 32));
		int random = ran.nextInt(1000000000);
		if (random < 0) throw new RuntimeException();
		return new Integer(random).toString();
	}

	/**
	 * MySQL runs IF only inside stored programs, so the statement becomes CREATE PROCEDURE name()
	 * BEGIN IF cond THEN ... ELSE ... END IF; END; then CALL name(); then DROP PROCEDURE IF EXISTS
	 * name;, the three separated by CR LF. Each branch statement runs through PREPARE stmt from
	 * '...'; EXECUTE stmt; as dynamic SQL inside the procedure.
	 */
	@Override
	protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
		this.buffer.append("CREATE PROCEDURE ");
		// The first name part is a number from 0 to 9999 padded to four digits: 7 becomes 0007 and
		// 42 becomes 0042. getRandomString's digits follow, so the name reads
		// KSQL_TEMP_PROCEDURE_0042 followed by those digits.
		long num = Math.round(ThreadLocalRandom.current().nextDouble() * 9999.0);
		String randomNum = "" + num;
		if (num < 10L) {
			randomNum = "0" + randomNum;
		}
		if (num < 100L) {
			randomNum = "0" + randomNum;
		}
		if (num < 1000L) {
			randomNum = "0" + randomNum;
		}
		String tempProcedureName = "KSQL_TEMP_PROCEDURE_" + randomNum + getRandomString();
		this.buffer.append(tempProcedureName);
		this.buffer.append("() ");
		this.buffer.append("BEGIN ");
		this.buffer.append("IF ");
		this.formatExpr(stmt.condition);
		this.buffer.append(" THEN ");
		StringBuffer sb;
		// Each statement is formatted into a fresh buffer and split at every CR or LF character,
		// keeping empty pieces, and every piece becomes its own PREPARE and EXECUTE pair after
		// handleComma. Output with no line break is used whole; otherwise every piece, the last
		// included, loses its final character before being quoted.
		for (int i = 0, pos = this.buffer.length(); i < stmt.trueStmtList.size(); i++) {
			SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
			sb = this.buffer;
			this.buffer = new StringBuffer();
			this.formatStmt(itemStmt);
			String[] sqls = this.buffer.toString().split("[\\r\\n]", -1);
			this.buffer = sb;
			for (int j = 0; j < sqls.length - 1; j++) {
				sb = new StringBuffer(sqls[j]);
				sb = this.handleComma(sb, 0);
				this.buffer.append("PREPARE stmt from '");
				this.buffer.append(sb.substring(0, sb.length() - 1));
				this.buffer.append("'; ");
				this.buffer.append("EXECUTE stmt; ");
			}
			sb = new StringBuffer(sqls[sqls.length - 1]);
			sb = this.handleComma(sb, 0);
			this.buffer.append("PREPARE stmt from '");
			if (sqls.length == 1) {
				this.buffer.append(sb.toString());
			} else {
				this.buffer.append(sb.substring(0, sb.length() - 1));
			}
			this.buffer.append("'; ");
			this.buffer.append("EXECUTE stmt; ");
		}
		// ELSE is written only when the false list is non-empty, and its statements get the same
		// PREPARE and EXECUTE treatment.
		if (stmt.falseStmtList != null && stmt.falseStmtList.size() > 0) {
			this.buffer.append("ELSE ");
			for (int i = 0, pos = this.buffer.length(); i < stmt.falseStmtList.size(); i++) {
				SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
				sb = this.buffer;
				this.buffer = new StringBuffer();
				this.formatStmt(itemStmt);
				String[] sqls = this.buffer.toString().split("[\\r\\n]", -1);
				this.buffer = sb;
				for (int j = 0; j < sqls.length - 1; j++) {
					sb = new StringBuffer(sqls[j]);
					sb = this.handleComma(sb, 0);
					this.buffer.append("PREPARE stmt from '");
					this.buffer.append(sb.substring(0, sb.length() - 1));
					this.buffer.append("'; ");
					this.buffer.append("EXECUTE stmt; ");
				}
				sb = new StringBuffer(sqls[sqls.length - 1]);
				sb = this.handleComma(sb, 0);
				this.buffer.append("PREPARE stmt from '");
				if (sqls.length == 1) {
					this.buffer.append(sb.toString());
				} else {
					this.buffer.append(sb.substring(0, sb.length() - 1));
				}
				this.buffer.append("'; ");
				this.buffer.append("EXECUTE stmt; ");
			}
		}
		// END IF and END close the procedure body; the CALL and the DROP follow as separate
		// statements, so the procedure exists only for this one run.
		this.buffer.append("END IF; ");
		this.buffer.append("END;\r\n");
		this.buffer.append("CALL ");
		this.buffer.append(tempProcedureName);
		this.buffer.append("();\r\n");
		this.buffer.append("DROP PROCEDURE IF EXISTS ");
		this.buffer.append(tempProcedureName);
		this.buffer.append(";");
	}

	/**
	 * Writes WHILE cond DO, a BEGIN ... END; block whose statements each end with a semicolon and
	 * a newline, and END WHILE;.
	 */
	@Override
	protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
		this.buffer.append("WHILE ");
		this.formatExpr(stmt.condition);
		this.buffer.append(" DO\n");

		this.buffer.append("BEGIN\n");
		for (int i = 0; i < stmt.stmtList.size(); ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			formatStmt(itemStmt);
			this.buffer.append(";\n");
		}
		this.buffer.append("END;\n");
		this.buffer.append("END WHILE;\n");
	}

	/**
	 * The cursor name is written as stored.
	 */
	@Override
	protected void formatDeallocateStmt(SqlDeallocateStmt stmt)
			throws FormaterException {
		this.buffer.append("DEALLOCATE ");
		this.buffer.append(stmt.curName);
	}

	@Override
	protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
		this.buffer.append("CLOSE ");
		this.buffer.append(stmt.curName);
	}

	@Override
	protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
		this.buffer.append("OPEN ");
		this.buffer.append(stmt.curName);
	}

	/**
	 * Expands a cursor loop into OPEN, a first FETCH ... INTO, a WHILE loop on FETCH_STATUS = 0
	 * whose body runs the statements and then fetches again, and finally CLOSE. The fetch at the
	 * end of the body advances the cursor, so each test of the condition sees the row just
	 * fetched; a leading @ is dropped from the cursor name.
	 */
	@Override
	protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt)
			throws FormaterException {

		String curName = stmt.curName;
		if (curName != null && curName.length() > 0 && curName.charAt(0) == '@') {
			curName = curName.substring(1);
		}

		this.buffer.append("OPEN ");
		this.buffer.append(curName);
		this.buffer.append(";\n");

		this.buffer.append("FETCH ");
		this.buffer.append(curName);
		this.buffer.append(" INTO ");

		int size = stmt.intoList.size();
		for (int i = 0; i < size; ++i) {
			if (i != 0) {
				this.buffer.append(", ");
			}

			SqlExpr expr = (SqlExpr) stmt.intoList.get(i);
			formatExpr(expr);
		}
		this.buffer.append(";\n");

		this.buffer.append("WHILE FETCH_STATUS = 0 DO\n");

		this.buffer.append("BEGIN\n");
		int size1 = stmt.stmtList.size();
		for (int i = 0; i < size1; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			formatStmt(itemStmt);
			this.buffer.append(";\n");
		}

		this.buffer.append("FETCH ");
		this.buffer.append(curName);
		this.buffer.append(" INTO ");

		int size2 = stmt.intoList.size();
		for (int i = 0; i < size2; ++i) {
			if (i != 0) {
				this.buffer.append(", ");
			}

			SqlExpr expr = (SqlExpr) stmt.intoList.get(i);
			formatExpr(expr);
		}
		this.buffer.append(";\n");

		this.buffer.append("END;\nEND WHILE;\n");

		this.buffer.append("CLOSE ");
		this.buffer.append(curName);
	}

	/**
	 * Writes FETCH cursor INTO the targets, comma-separated, dropping a leading @ from the cursor
	 * name.
	 */
	@Override
	protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
		this.buffer.append("FETCH ");
		String curName = stmt.curName;
		if (curName != null && curName.length() > 0 && curName.charAt(0) == '@') {
			curName = curName.substring(1);
		}
		this.buffer.append(curName);

		this.buffer.append(" INTO ");

		int size = stmt.intoList.size();
		for (int i = 0; i < size; ++i) {
			if (i != 0) {
				this.buffer.append(", ");
			}

			SqlExpr expr = (SqlExpr) stmt.intoList.get(i);
			formatExpr(expr);
		}
	}

	/**
	 * BREAK is refused, while CONTINUE, GOTO and labels below are written by name.
	 */
	@Override
	protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
		throw new FormaterException("Not Support. BreakExpr");
	}

	@Override
	protected void formatContinueStmt(SqlContinueStmt stmt)
			throws FormaterException {
		this.buffer.append("CONTINUE");
	}

	@Override
	protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
		this.buffer.append("GOTO ");
		this.buffer.append(stmt.name);
	}

	@Override
	protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
		this.buffer.append(stmt.name);
		this.buffer.append(":");
	}

	/**
	 * Writes INSERT INTO table, an optional column list, then VALUES (...), or the sub-query after
	 * a space when there are no values. Names go through formatTableName and formatColumnName; a
	 * column may be an identifier or a string, and anything else is refused.
	 */
	@Override
	protected void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
		this.buffer.append("INSERT INTO ");

		SqlInsert insert = stmt.insert;

		this.buffer.append(this.formatTableName(insert.tableName));
		if (!insert.columnList.isEmpty()) {
			this.buffer.append(" (");

			boolean flag = false;
			for (Iterator iterator = insert.columnList.iterator(); iterator.hasNext(); ) {
				Object colItem = iterator.next();
				// the KSQL_SEQ column is left out, separator included
				if (colItem instanceof SqlIdentifierExpr
						&& ((SqlIdentifierExpr) colItem).value.equalsIgnoreCase("KSQL_SEQ")) {
					continue;
				}
				if (flag) {
					this.buffer.append(", ");
				}
				if (colItem instanceof SqlIdentifierExpr) {
					SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
					this.buffer.append(this.formatColumnName(identExpr.value));
				} else if (colItem instanceof String) {
					this.buffer.append(this.formatColumnName((String) colItem));
				} else {
					throw new FormaterException("unexpect expression: '" + colItem + "'");
				}
				flag = true;
			}
			this.buffer.append(")");
		}

		// Each value goes through formatExpr in list order.
		if (insert.valueList.size() != 0) {
			this.buffer.append(" VALUES (");

			boolean flag = false;
			for (Iterator iterator1 = insert.valueList.iterator(); iterator1.hasNext(); ) {
				if (flag) {
					this.buffer.append(", ");
				}
				SqlExpr valueExpr = (SqlExpr) (iterator1.next());
				this.formatExpr(valueExpr);
				flag = true;
			}

			this.buffer.append(")");

		} else {
			this.buffer.append(" ");
			this.formatSelectBase(stmt.insert.subQuery);
		}
	}

	/**
	 * Returns the current table counter and then increments it, under the class lock that
	 * formatUpdateStmt also takes to reset it: with the counter at 5 the caller gets 5 and the
	 * next call gets 6.
	 */
	private static synchronized int nextTempTabIndex() {
		return tempTabIndex++;
	}

	/**
	 * Same as nextTempTabIndex, for the KSQL_TEMP_COL counter.
	 */
	private static synchronized int nextTempColIndex() {
		return tempColIndex++;
	}

	/**
	 * Writes an UPDATE whose SET values may come from sub-queries. A sub-query that reads the
	 * updated table, found by hasTableSource, is copied by a CREATE TABLE ... AS placed before the
	 * UPDATE into a KSQL_TEMP_TABLE_n table dropped after it; other multi-column sub-queries join
	 * their FROM to the update's table list and add their WHERE. The SET clause is built before
	 * the table list, in a separate buffer, and the parts are joined at the end.
	 */
	@Override
	protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
		StringBuffer sb;
		SqlUpdate update = stmt.update;

		// Only updateTable names the target; an update that also has a table source is refused.
		if (update.tableSource != null) {
			throw new FormaterException("update's tableSource is null");
		}

		List<String> createTableList = new ArrayList<>();
		List<String> updateTableSourceEx = new ArrayList<>();
		List<String> updateTableSourceEx2 = new ArrayList<>();
		// offset marks where this statement starts in the buffer, so the CREATE TABLE statements
		// can be inserted ahead of the UPDATE once everything else is written.
		int offset = this.buffer.length();
		// Both counters restart at 0 once they pass their limits, so the numbers in temporary
		// names wrap around; the test and reset hold the same lock as the increment methods.
		synchronized (MySQLFormater.class) {
			if (tempTabIndex > 1000) {
				tempTabIndex = 0;
			}
			if (tempColIndex > 2000) {
				tempColIndex = 0;
			}
		}

		this.buffer.append("UPDATE ");

		// sb keeps the buffer ending in UPDATE and a space; the SET clause is built in a new
		// buffer from here on.
		sb = this.buffer;
		this.buffer = new StringBuffer();
		this.buffer.append(" SET ");

		Iterator iterator = update.updateList.iterator();
		List<SubQueryUpdateItem> subqueryUpdateItemList = new ArrayList<SubQueryUpdateItem>();

		int count = 0;
		for (boolean flag = false; iterator.hasNext(); flag = true) {

			AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator.next();

			if (flag) {
				this.buffer.append(", ");
			}

			if (abstract_item instanceof SqlUpdateItem) {

				SqlUpdateItem item = (SqlUpdateItem) abstract_item;

				this.buffer.append(this.formatColumnName(item.name));
				this.buffer.append(" = ");
				// A single column set from a sub-query that reads the updated table is written as
				// (SELECT * FROM KSQL_TEMP_TABLE_n), and the sub-query becomes CREATE TABLE
				// KSQL_TEMP_TABLE_n AS (...); in createTableList, with the table dropped later
				// using IF EXISTS. Every other value goes through formatExpr.
				if (item.expr instanceof QueryExpr) {
					QueryExpr expr = (QueryExpr) item.expr;
					if (expr.subQuery instanceof SqlSelect) {
						boolean hasTabSource = hasTableSource(((SqlSelect) expr.subQuery).tableSource,
								update.updateTable.name);
						if (hasTabSource) {
							// the subquery reads the updated table: its result goes into a temp table first
							String tempTabName = "KSQL_TEMP_TABLE_" + nextTempTabIndex();
							updateTableSourceEx2.add(tempTabName);
							this.buffer.append("(SELECT * FROM " + tempTabName + ")");
							String sql = "CREATE TABLE " + tempTabName + " AS (";

							StringBuffer tsb = this.buffer;
							this.buffer = new StringBuffer();
							this.formatSelect((SqlSelect) expr.subQuery);
							sql += this.buffer.toString();
							sql += ");";
							createTableList.add(sql);
							this.buffer = tsb;
						}
						else {
							this.formatExpr(item.expr);
						}
					} else {
						this.formatExpr(item.expr);
					}
				} else {
					this.formatExpr(item.expr);
				}

			} else if (abstract_item instanceof SubQueryUpdateItem) {
				SubQueryUpdateItem queryItem = (SubQueryUpdateItem) abstract_item;

				// For a multi-column item, a sub-query that reads the updated table gets a
				// temporary table name, added to the table list later; otherwise the item is
				// queued so its FROM and WHERE join the update.
				boolean hasTabSource = false;
				if (queryItem.subQuery instanceof SqlSelect) {
					SqlSelect subQuerySelect = (SqlSelect) (queryItem.subQuery);
					hasTabSource = hasTableSource(subQuerySelect.tableSource, update.updateTable.name);
				}

				String tempTabName = null;
				if (hasTabSource) {
					tempTabName = "KSQL_TEMP_TABLE_" + nextTempTabIndex();
					updateTableSourceEx.add(tempTabName);
				} else {
					subqueryUpdateItemList.add(queryItem);
				}

				// Each target column is qualified with the item's tableSourceAlias attribute when
				// present, else the formatted updated table name, and paired with the select item
				// at the same position, so column i takes select item i.
				for (int i = 0; i < queryItem.columnList.size(); ++i) {
					String column = (String) queryItem.columnList.get(i);

					// 如果update中，sql带有子查询，子查询的列参数，前面需要添加查询语句增加的别名
					if (queryItem.extendedAttributes().get("tableSourceAlias") != null) {
						column = queryItem.extendedAttributes().get("tableSourceAlias") + "." + column;
					} else {
						column = formatTableName(update.updateTable.name) + "." + column;
					}
					if (i != 0) {
						this.buffer.append(", ");
					}
					this.buffer.append(this.formatColumnName(column));
					this.buffer.append(" = ");

					if (!(queryItem.subQuery instanceof SqlSelect)) {
						throw new FormaterException("unexpect subquery item: '" + queryItem.subQuery + "'");
					}

					SqlSelect subQuerySelect = (SqlSelect) (queryItem.subQuery);
					SqlSelectItem subSelectItem = (SqlSelectItem) subQuerySelect.selectList.get(i);

					// Without a temporary table the select expression is written directly, first
					// tagged with the sub-query's alias as tableSourceAlias. With one, the select
					// item is renamed KSQL_TEMP_COLk and the value refers to the temporary table's
					// KSQL_TEMP_COLk; this happens before the CREATE TABLE below is formatted, so
					// the temporary table's columns carry these names.
					if (!hasTabSource) {
						if (subQuerySelect != null && subQuerySelect.tableSource != null
								&& subQuerySelect.tableSource.alias != null
								&& !subQuerySelect.tableSource.alias.trim().equals("")) {
							subSelectItem.expr.addExtAttr("tableSourceAlias", subQuerySelect.tableSource.alias);
						}
						this.formatExpr(subSelectItem.expr, false);
					} else {
						subSelectItem.alias = "KSQL_TEMP_COL" + nextTempColIndex();
						this.buffer.append(tempTabName + "." + subSelectItem.alias);
					}
					count++;
					flag = true;
				}

				if (hasTabSource) {
					String sql = "CREATE TABLE " + tempTabName + " AS (";
					StringBuffer tsb = this.buffer;
					this.buffer = new StringBuffer();
					this.formatSelect((SqlSelect) (queryItem.subQuery));
					sql += this.buffer.toString();
					sql += ");";

					createTableList.add(sql);

					this.buffer = tsb;
				}
			} else {
				throw new FormaterException("unexpect update item: '" + abstract_item + "'");
			}
		}

		// sb2 holds the finished SET clause. A new buffer collects the table list: the updated
		// table and its alias, upper-cased, then, when sub-queries are joined, each one's FROM
		// after a comma, then each temporary table from updateTableSourceEx.
		StringBuffer sb2 = this.buffer;
		this.buffer = new StringBuffer();
		if (subqueryUpdateItemList.size() == 0) {
			this.buffer.append(formatTableName(update.updateTable.name));
			// Without joined sub-queries the alias follows with spaces and no AS; the joined form
			// below writes AS.
			if (update.updateTable.alias != null) {
				this.buffer.append(" " + update.updateTable.alias.toUpperCase() + " ");
			}
		} else {
			boolean appendTable = false;
			for (int i = 0; i < subqueryUpdateItemList.size(); ++i) {
				if (i == 0) {
					this.buffer.append(formatTableName(update.updateTable.name));
					if (update.updateTable.alias != null) {
						this.buffer.append(" AS " + update.updateTable.alias.toUpperCase());
					}
					appendTable = true;
				}

				SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);

				if (!(queryItem.subQuery instanceof SqlSelect)) {
					throw new FormaterException("unexpect queryItem subQuery: '" + queryItem + "'");
				}

				StringBuffer oldBuff = this.buffer;
				this.buffer = new StringBuffer();
				SqlSelect subQuerySelect = (SqlSelect) (queryItem.subQuery);
				this.formatTableSource(subQuerySelect.tableSource);
				if (this.buffer.length() > 0) {
					if (appendTable) {
						oldBuff.append(", ");
					}
					oldBuff.append(this.buffer.toString());
					appendTable = true;
				}
				this.buffer = oldBuff;
			}
		}

		if (updateTableSourceEx.size() != 0) {
			int len = updateTableSourceEx.size();
			for (int i = 0; i < len; i++) {
				this.buffer.append(", ");
				this.buffer.append(updateTableSourceEx.get(i));
			}
		}

		// The parts are placed in the order UPDATE, table list, SET clause, and buffer is again
		// the original buffer holding all of it.
		sb.append(this.buffer);
		sb.append(sb2);
		this.buffer = sb;
		boolean flag = false;

		// The joined sub-queries' WHERE conditions come first, combined with AND, and the update's
		// own condition comes last, also after AND when a condition precedes it.
		for (int i = 0; i < subqueryUpdateItemList.size(); ++i) {
			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);

			if (!(queryItem.subQuery instanceof SqlSelect)) {
				throw new FormaterException("not support query item:" + queryItem);
			}

			SqlSelect subQuerySelect = (SqlSelect) (queryItem.subQuery);
			if (subQuerySelect.condition != null) {
				if (flag) {
					this.buffer.append(" AND ");
				} else {
					this.buffer.append(" WHERE ");
				}
				this.formatExpr(subQuerySelect.condition);
				flag = true;
			}
		}

		if (update.condition != null) {
			if (flag) {
				this.buffer.append(" AND ");
			} else {
				this.buffer.append(" WHERE ");
			}

			this.formatExpr(update.condition);
			flag = true;
		}
		// With temporary tables the CREATE statements, each followed by CR LF, are inserted at
		// offset, and the UPDATE is closed with a semicolon and CR LF, then DROP TABLE for each
		// multi-column table and DROP TABLE IF EXISTS for each single-column one. For UPDATE t SET
		// (a) = (SELECT x FROM t ...) this gives CREATE TABLE KSQL_TEMP_TABLE_n AS (SELECT x AS
		// KSQL_TEMP_COLm FROM t ...); then UPDATE t, KSQL_TEMP_TABLE_n SET t.a =
		// KSQL_TEMP_TABLE_n.KSQL_TEMP_COLm, with names as formatTableName and formatColumnName
		// return them, then DROP TABLE KSQL_TEMP_TABLE_n.
		if (createTableList.size() != 0) {
			StringBuffer strBuf = new StringBuffer();
			int len = createTableList.size();
			for (int i = 0; i < len; i++) {
				strBuf.append(createTableList.get(i));
				strBuf.append("\r\n");
			}
			this.buffer.insert(offset, strBuf.toString());
			this.buffer.append(";\r\n");

			int len1 = updateTableSourceEx.size();
			for (int i = 0; i < len1; i++) {
				this.buffer.append("DROP TABLE ");
				this.buffer.append(updateTableSourceEx.get(i));
				this.buffer.append(";\r\n");
			}
			int len2 = updateTableSourceEx2.size();
			for (int i = 0; i < len2; i++) {
				this.buffer.append("DROP TABLE IF EXISTS ");
				this.buffer.append(updateTableSourceEx2.get(i));
				this.buffer.append(";\r\n");
			}
		}
	}

	/**
	 * An identity column is marked with AUTO_INCREMENT, with a space on each side.
	 */
	@Override
	protected void formatIdentity(SqlExpr stmt) {
		this.buffer.append(" AUTO_INCREMENT ");
	}
}
