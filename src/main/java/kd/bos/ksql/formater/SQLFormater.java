/*
 * Turns a parsed KSQL statement tree into SQL text by walking it recursively and appending to one
 * shared StringBuffer. format hands each statement to formatStmt, which picks a method by node
 * type. Those methods call formatSelectBase, formatTableSource and formatExpr, which recurse into
 * subqueries, joins and nested expressions. The format methods append in place rather than return
 * text, so the output order is the order of the calls. A FormaterException thrown midway leaves
 * the text written so far in the buffer. The options field, the context map and the two length
 * limits tune every call made on one instance.
 */
package kd.bos.ksql.formater;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.expr.SqlBetweenExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOperator;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlCaseItem;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNegativeExpr;
import kd.bos.ksql.dom.expr.SqlNotExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlVarRefExpr;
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
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlDropViewStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlSelectStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import kd.bos.ksql.util.UUTN;

/**
 * Writes a KSQL statement tree as SQL text into buffer. This base writes the generic (KSQL)
 * form of every node; a dialect formatter overrides the hooks whose text differs on its database.
 * Statements of one call are separated by ";\n".
 */
public abstract class SQLFormater {
    /**
     * The single output sink. Every format method appends to it and none clears it, so formatting
     * twice on one instance keeps the earlier text in front. getBuffer hands out this same object.
     */
    protected StringBuffer buffer;
    /**
     * Stays null until setOptions is called. formatCreateIndexStmt checks it for null before
     * reading the temp table space, and no other method here reads it.
     */
    protected FormatOptions options;
    /**
     * Switches read while formatting; a non-null "toUpperCase" entry upper-cases string literals.
     */
    protected Map<String, Object> context = new HashMap<String, Object>();
    /**
     * Longest constraint name accepted, -1 for no limit.
     */
    public int max_length_of_constraint_name = -1;
    /**
     * Longest column name accepted, -1 for no limit.
     */
    public int max_length_of_column_name = -1;

    /**
     * A null argument gets a fresh buffer, so buffer is never null afterwards. Otherwise the
     * caller's own buffer is written into directly.
     */
    protected SQLFormater(StringBuffer buffer) {
        this.buffer = buffer != null ? buffer : new StringBuffer();
    }

    public StringBuffer getBuffer() {
        return buffer;
    }

    public void setOptions(FormatOptions options) {
        this.options = options;
    }

    /**
     * Returns the live map, not a copy, so callers set switches such as "toUpperCase" by putting
     * entries into it before calling format.
     */
    public Map<String, Object> getContext() {
        return context;
    }

    /**
     * The separator is written before each statement except the first, so two statements give
     * "A;\nB" with no trailing terminator, and an empty collection writes nothing. Each element is
     * cast to SqlStmt, so any other element type fails with ClassCastException.
     */
    public void format(Collection stmts) throws FormaterException {
        boolean flag = false;
        for (Iterator iterator = stmts.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(";\n");
            }
            formatStmt((SqlStmt) iterator.next());
            flag = true;
        }
    }

    // ---------------------------------------------------------------- statements

    protected void formatStmt(SqlStmt stmt) throws FormaterException {
        // The chain of instanceof checks picks one method per statement type. A select statement
        // goes straight to formatSelectBase with its inner select. A null statement fails every
        // check and reaches the exception at the end.
        if (stmt instanceof SqlSelectStmt) {
            formatSelectBase(((SqlSelectStmt) stmt).select);
        } else if (stmt instanceof SqlInsertStmt) {
            formatInsertStmt((SqlInsertStmt) stmt);
        } else if (stmt instanceof SqlUpdateStmt) {
            formatUpdateStmt((SqlUpdateStmt) stmt);
        } else if (stmt instanceof SqlDeleteStmt) {
            formatDeleteStmt((SqlDeleteStmt) stmt);
        } else if (stmt instanceof SqlCreateTableStmt) {
            formatCreateTableStmt((SqlCreateTableStmt) stmt);
        } else if (stmt instanceof SqlAlterTableStmt) {
            formatAlterTableStmt((SqlAlterTableStmt) stmt);
        } else if (stmt instanceof SqlCreateIndexStmt) {
            formatCreateIndexStmt((SqlCreateIndexStmt) stmt);
        } else if (stmt instanceof SqlDropIndexStmt) {
            formatDropIndexStmt((SqlDropIndexStmt) stmt);
        } else if (stmt instanceof SqlDropTableStmt) {
            formatDropTableStmt((SqlDropTableStmt) stmt);
        } else if (stmt instanceof SqlDropViewStmt) {
            formatDropViewStmt((SqlDropViewStmt) stmt);
        } else if (stmt instanceof SqlExecStmt) {
            formatExecStmt((SqlExecStmt) stmt);
        } else if (stmt instanceof SqlShowTablesStmt) {
            formatShowTablesStmt((SqlShowTablesStmt) stmt);
        } else if (stmt instanceof SqlShowColumnsStmt) {
            formatShowColumnsStmt((SqlShowColumnsStmt) stmt);
        } else if (stmt instanceof SqlBlockStmt) {
            formatBlockStmt((SqlBlockStmt) stmt);
        } else if (stmt instanceof SqlSetLocalVariantStmt) {
            formatSetLocalVariantStmt((SqlSetLocalVariantStmt) stmt);
        } else if (stmt instanceof SqlIfStmt) {
            formatIfStmt((SqlIfStmt) stmt);
        } else if (stmt instanceof SqlWhileStmt) {
            formatWhileStmt((SqlWhileStmt) stmt);
        } else if (stmt instanceof SqlCursorLoopStmt) {
            formatCursorLoopStmt((SqlCursorLoopStmt) stmt);
        } else if (stmt instanceof SqlOpenStmt) {
            formatOpenStmt((SqlOpenStmt) stmt);
        } else if (stmt instanceof SqlCloseStmt) {
            formatCloseStmt((SqlCloseStmt) stmt);
        } else if (stmt instanceof SqlFetchStmt) {
            formatFetchStmt((SqlFetchStmt) stmt);
        } else if (stmt instanceof SqlDeallocateStmt) {
            formatDeallocateStmt((SqlDeallocateStmt) stmt);
        } else if (stmt instanceof SqlBreakStmt) {
            formatBreakStmt((SqlBreakStmt) stmt);
        } else if (stmt instanceof SqlContinueStmt) {
            formatContinueStmt((SqlContinueStmt) stmt);
        } else if (stmt instanceof SqlGotoStmt) {
            formatGotoStmt((SqlGotoStmt) stmt);
        } else if (stmt instanceof SqlLabelStmt) {
            formatLabelStmt((SqlLabelStmt) stmt);
        } else {
            throw new FormaterException("unexpected statement: '" + stmt + "'");
        }
    }

    protected void formatSelectBase(SqlSelectBase select) throws FormaterException {
        // A plain select is written directly. A union becomes "(left) UNION (right)", and because
        // each side recurses here, a union on the left gets its own parentheses, e.g. "((A) UNION
        // (B)) UNION ALL (C)". The union's ORDER BY follows the right side's closing parenthesis,
        // so it applies to the whole union.
        if (select instanceof SqlSelect) {
            formatSelect((SqlSelect) select);
        } else if (select instanceof SqlUnionSelect) {
            SqlUnionSelect union = (SqlUnionSelect) select;
            buffer.append("(");
            formatSelectBase(union.left);
            buffer.append(")");
            if (union.option == SqlUnionSelect.UNION) {
                buffer.append(" UNION ");
            } else if (union.option == SqlUnionSelect.UNION_ALL) {
                buffer.append(" UNION ALL ");
            } else {
                throw new FormaterException("Eorr Union Option.");
            }
            buffer.append("(");
            formatSelectBase(union.right);
            buffer.append(")");
            formatOrderBy(union.orderBy);
        } else {
            throw new FormaterException("unexpected select: '" + select + "'");
        }
    }

    protected void formatSelect(SqlSelect select) throws FormaterException {
        buffer.append("SELECT ");
        // distinct is a code, not a flag. 1 writes DISTINCT, 0 writes nothing, and any other value
        // is rejected here.
        if (select.distinct == 1) {
            buffer.append("DISTINCT ");
        } else if (select.distinct != 0) {
            throw new FormaterException("distinct option not support.");
        }
        // A limit value of -1 means no row limit. Otherwise TOP comes right after DISTINCT: value
        // 10 with type 1 writes "TOP 10 PERCENT ", and with any other type "TOP 10 ".
        if (select.limit != null && select.limit.value != -1) {
            buffer.append("TOP ");
            buffer.append(select.limit.value);
            buffer.append(select.limit.type == 1 ? " PERCENT " : " ");
        }
        boolean flag = false;
        for (Iterator iterator = select.selectList.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }
            SqlSelectItem item = (SqlSelectItem) iterator.next();
            // Each item is written with appendBrace false, so a top-level a + b appears without
            // outer parentheses while nested operands keep theirs. An alias is added with AS only
            // when it is non-empty.
            formatExpr(item.expr, false);
            if (item.alias != null && item.alias.length() != 0) {
                buffer.append(" AS ");
                buffer.append(item.alias);
            }
            flag = true;
        }
        // INTO is placed after the select list and before FROM. new_table is written as given, not
        // passed through formatTableName.
        if (select.into != null) {
            buffer.append(" INTO ");
            buffer.append(select.into.new_table);
        }
        if (select.tableSource != null) {
            buffer.append(" FROM ");
            formatTableSource(select.tableSource);
        }
        // Passing false drops only the outermost parentheses. For a = 1 AND b = 2, the AND node
        // writes no brace, but its operands go through formatExpr with true, giving "WHERE (a = 1)
        // AND (b = 2)".
        if (select.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.condition, false);
        }
        // The generic form has no text for a hierarchical query clause. A select carrying one
        // fails here, after its earlier clauses are already in the buffer.
        if (select.hierarchicalQueryClause != null) {
            throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
        }
        // groupBy is read with size(), so the list must be non-null even when empty. WITH ROLLUP
        // is written only when there is a GROUP BY for it to follow.
        if (select.groupBy.size() != 0) {
            buffer.append(" GROUP BY ");
            formatExprList(select.groupBy);
            if (select.hasWithRollUp) {
                buffer.append(" WITH ROLLUP");
            }
        }
        if (select.having != null) {
            buffer.append(" HAVING ");
            formatExpr(select.having, false);
        }
        formatOrderBy(select.orderBy);
    }

    /**
     * Shared by plain selects and unions. An empty list writes nothing, not even the keyword.
     */
    private void formatOrderBy(List orderBy) throws FormaterException {
        if (orderBy.size() != 0) {
            buffer.append(" ORDER BY ");
            formatOrderByItems(orderBy);
        }
    }

    /**
     * Mode 0 writes an explicit ASC and every other mode writes DESC, so items (a, 0) and (b, 1)
     * give "a ASC, b DESC". Binary expressions keep their parentheses. This method is also used
     * for the ORDER BY inside an OVER clause.
     */
    private void formatOrderByItems(List orderBy) throws FormaterException {
        boolean flag = false;
        for (Iterator iterator = orderBy.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }
            SqlOrderByItem item = (SqlOrderByItem) iterator.next();
            formatExpr(item.expr);
            buffer.append(item.mode == 0 ? " ASC" : " DESC");
            flag = true;
        }
    }

    /**
     * Writes the comma-separated lists for GROUP BY, VALUES, IN, call arguments and INTO targets.
     * Each element is cast to SqlExpr and written with appendBrace true, so GROUP BY a + b becomes
     * "GROUP BY (a + b)".
     */
    private void formatExprList(List exprList) throws FormaterException {
        boolean flag = false;
        for (Iterator iterator = exprList.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }
            formatExpr((SqlExpr) iterator.next());
            flag = true;
        }
    }

    /**
     * Table names go through formatTableName, so temp table prefixes are handled the same way as
     * in DDL. An alias is written after one space, without AS, and only when non-empty.
     */
    protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource instanceof SqlTableSource) {
            SqlTableSource table = (SqlTableSource) tableSource;
            buffer.append(formatTableName(table.name));
            if (table.alias != null && table.alias.length() != 0) {
                buffer.append(" ");
                buffer.append(table.alias);
            }
        } else if (tableSource instanceof SqlJoinedTableSource) {
            // Both sides recurse, so a left-deep chain prints in order, e.g. "a INNER JOIN b ON
            // a.id = b.id LEFT OUTER JOIN c ON ...". The ON condition uses appendBrace false, and
            // the Dot operator adds no parentheses.
            SqlJoinedTableSource joined = (SqlJoinedTableSource) tableSource;
            formatTableSource(joined.left);
            switch (joined.joinType) {
            case SqlJoinedTableSource.INNER_JOIN:
                buffer.append(" INNER JOIN ");
                break;
            case SqlJoinedTableSource.LEFT_OUTER_JOIN:
                buffer.append(" LEFT OUTER JOIN ");
                break;
            case SqlJoinedTableSource.RIGHT_OUTER_JOIN:
                buffer.append(" RIGHT OUTER JOIN ");
                break;
            case SqlJoinedTableSource.FULL_OUTER_JOIN:
                buffer.append(" FULL OUTER JOIN ");
                break;
            // A comma join writes only ", ". The ON clause below is still written whenever the
            // node carries a condition, whatever the join type.
            case SqlJoinedTableSource.COMMA_JOIN:
                buffer.append(", ");
                break;
            default:
                throw new FormaterException("unexpected join type: " + joined.joinType);
            }
            formatTableSource(joined.right);
            if (joined.condition != null) {
                buffer.append(" ON ");
                formatExpr(joined.condition, false);
            }
        } else if (tableSource instanceof SqlSubQueryTableSource) {
            // A derived table is always wrapped in parentheses. Its alias is appended whenever it
            // is non-null.
            buffer.append("(");
            formatSelectBase(((SqlSubQueryTableSource) tableSource).subQuery);
            buffer.append(")");
            if (tableSource.alias != null) {
                buffer.append(" ");
                buffer.append(tableSource.alias);
            }
        } else {
            throw new FormaterException("unexpected table source: '" + tableSource + "'");
        }
    }

    /**
     * Column entries may be SqlIdentifierExpr nodes or plain strings; both reach formatColumnName
     * as text, and anything else fails the String cast. An empty column list omits the
     * parenthesized list entirely.
     */
    protected void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
        SqlInsert insert = stmt.insert;
        buffer.append("INSERT INTO ");
        buffer.append(formatTableName(insert.tableName));
        if (!insert.columnList.isEmpty()) {
            buffer.append(" (");
            boolean flag = false;
            for (Iterator iterator = insert.columnList.iterator(); iterator.hasNext();) {
                if (flag) {
                    buffer.append(", ");
                }
                Object column = iterator.next();
                buffer.append(formatColumnName(column instanceof SqlIdentifierExpr
                        ? ((SqlIdentifierExpr) column).value : (String) column));
                flag = true;
            }
            buffer.append(")");
        }
        // A non-empty value list gives the VALUES form. Otherwise insert.subQuery is written after
        // a space as INSERT ... SELECT, and formatSelectBase throws "unexpected select" if it is
        // null.
        if (insert.valueList.size() != 0) {
            buffer.append(" VALUES (");
            formatExprList(insert.valueList);
            buffer.append(")");
        } else {
            buffer.append(" ");
            formatSelectBase(insert.subQuery);
        }
    }

    protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
        SqlUpdate update = stmt.update;
        buffer.append("UPDATE ");
        formatTableSource(update.updateTable);
        buffer.append(" SET ");
        boolean flag = false;
        // Entries that are not SqlUpdateItem are cast to SubQueryUpdateItem, which writes a
        // multi-column assignment such as "(a, b) = (SELECT ...)". Any other type fails the cast.
        for (Iterator iterator = update.updateList.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }
            Object item = iterator.next();
            if (item instanceof SqlUpdateItem) {
                SqlUpdateItem updateItem = (SqlUpdateItem) item;
                buffer.append(formatColumnName(updateItem.name));
                buffer.append(" = ");
                // The assigned value uses appendBrace false, so "a = b + 1" gets no outer
                // parentheses.
                formatExpr(updateItem.expr, false);
            } else {
                SubQueryUpdateItem queryItem = (SubQueryUpdateItem) item;
                buffer.append("(");
                boolean columnFlag = false;
                for (Iterator columns = queryItem.columnList.iterator(); columns.hasNext();) {
                    if (columnFlag) {
                        buffer.append(", ");
                    }
                    buffer.append(formatColumnName((String) columns.next()));
                    columnFlag = true;
                }
                buffer.append(") = (");
                formatSelectBase(queryItem.subQuery);
                buffer.append(")");
            }
            flag = true;
        }
        // The target, with any alias, was already written by formatTableSource after UPDATE. A
        // separate FROM source is added only when tableSource is set.
        if (update.tableSource != null) {
            buffer.append(" FROM ");
            formatTableSource(update.tableSource);
        }
        if (update.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(update.condition, false);
        }
    }

    /**
     * A non-empty tableName takes precedence and goes through formatTableName. tableSource is used
     * only when tableName is null or empty, and must then be set, or formatTableSource throws.
     */
    protected void formatDeleteStmt(SqlDeleteStmt stmt) throws FormaterException {
        SqlDelete delete = stmt.delete;
        buffer.append("DELETE ");
        // The hook writes right after "DELETE ", and "FROM " follows with no leading space. Any
        // text a dialect writes here therefore needs its own trailing space.
        formatHintForDelete(stmt);
        buffer.append("FROM ");
        if (delete.tableName != null && delete.tableName.length() != 0) {
            buffer.append(formatTableName(delete.tableName));
        } else {
            formatTableSource(delete.tableSource);
        }
        if (delete.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(delete.condition, false);
        }
    }

    /**
     * Writes optimizer hints between DELETE and FROM; the generic form has none.
     */
    protected void formatHintForDelete(SqlDeleteStmt stmt) throws FormaterException {
    }

    /**
     * Validation runs before anything is appended, so a name that is too long or a duplicate
     * column stops the statement with no CREATE TABLE text in the buffer. Output shape: "CREATE
     * TABLE t (column defs, constraints)", followed by an optional TABLESPACE.
     */
    protected void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
        validateCreateTableStmt(stmt);
        buffer.append("CREATE TABLE ");
        buffer.append(formatTableName(stmt.name));
        buffer.append(" (");
        boolean flag = false;
        for (Iterator iterator = stmt.columnList.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }
            formatColumnDef((SqlColumnDef) iterator.next());
            flag = true;
        }
        formatTableConstraintList(stmt.constraintList);
        buffer.append(")");
        formatTableSpace(stmt.tableSpace);
    }

    /**
     * A null or empty name writes nothing. formatCreateIndexStmt also uses this for the temp table
     * space.
     */
    protected void formatTableSpace(String tableSpace) {
        if (tableSpace != null && tableSpace.length() != 0) {
            buffer.append(" TABLESPACE ");
            buffer.append(tableSpace);
        }
    }

    /**
     * Each constraint follows the columns written before it, so each is prefixed with ", ".
     */
    protected void formatTableConstraintList(Collection constraintList) throws FormaterException {
        for (Iterator iterator = constraintList.iterator(); iterator.hasNext();) {
            buffer.append(", ");
            formatTableConstraint((SqlTableConstraint) iterator.next());
        }
    }

    protected void formatTableConstraint(SqlTableConstraint constraint) throws FormaterException {
        // Checked here as well as in validateCreateTableStmt, because ALTER TABLE ADD reaches this
        // method without that validation. The CONSTRAINT prefix appears only for a non-empty name,
        // so an unnamed constraint is written bare, e.g. "PRIMARY KEY (id)".
        validConstraintName(constraint.name);
        if (constraint.name != null && constraint.name.length() != 0) {
            buffer.append("CONSTRAINT ");
            buffer.append(constraint.name);
            buffer.append(" ");
        }
        if (constraint instanceof SqlTablePrimaryKey) {
            buffer.append("PRIMARY KEY (");
            formatNameList(((SqlTablePrimaryKey) constraint).columnList);
            buffer.append(")");
        } else if (constraint instanceof SqlTableUnique) {
            buffer.append("UNIQUE (");
            formatNameList(((SqlTableUnique) constraint).columnList);
            buffer.append(")");
        } else if (constraint instanceof SqlTableForeignKey) {
            // Shape: "FOREIGN KEY (a, b) REFERENCES t (x, y)". The referenced table name is
            // written as given, not through formatTableName.
            SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;
            buffer.append("FOREIGN KEY (");
            formatNameList(foreignKey.columnList);
            buffer.append(") REFERENCES ");
            buffer.append(foreignKey.refTableName);
            buffer.append(" (");
            formatNameList(foreignKey.refColumnList);
            buffer.append(")");
        } else if (constraint instanceof SqlTableCheck) {
            buffer.append("CHECK (");
            formatExpr(((SqlTableCheck) constraint).expr, false);
            buffer.append(")");
        } else {
            throw new FormaterException("unexpected constraint: '" + constraint + "'");
        }
    }

    /**
     * Names are written as plain strings with no formatColumnName mapping. A non-String element
     * fails the cast.
     */
    private void formatNameList(List names) {
        boolean flag = false;
        for (Iterator iterator = names.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }
            buffer.append((String) iterator.next());
            flag = true;
        }
    }

    /**
     * Precision wins over length: precision 18 with scale 2 writes "(18, 2)", precision 0 with
     * length 50 writes "(50)", and both zero write no size. Name and type are written as given.
     */
    protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
        buffer.append(column.name);
        buffer.append(" ");
        buffer.append(column.dataType);
        if (column.precision != 0) {
            buffer.append("(");
            buffer.append(column.precision);
            buffer.append(", ");
            buffer.append(column.scale);
            buffer.append(")");
        } else if (column.length != 0) {
            buffer.append("(");
            buffer.append(column.length);
            buffer.append(")");
        }
        // formatIdentity is given null. The base version ignores its argument and writes "
        // IDENTITY" right after the size.
        if (column.autoIncrement) {
            formatIdentity(null);
        }
        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }
        // allowNull has three states: TRUE writes NULL, FALSE writes NOT NULL, and null writes
        // neither.
        if (column.allowNull == Boolean.TRUE) {
            buffer.append(" NULL");
        } else if (column.allowNull == Boolean.FALSE) {
            buffer.append(" NOT NULL");
        }
        // Column-level clauses follow in a fixed order: CONSTRAINT name, PRIMARY KEY, UNIQUE,
        // CHECK. For example, "id INT NOT NULL CONSTRAINT pk_t PRIMARY KEY".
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
            formatExpr(column.checkExpr, false);
            buffer.append(")");
        }
    }

    /**
     * Column names are checked against max_length_of_column_name, constraint names against
     * max_length_of_constraint_name, and a column may be defined once only.
     */
    protected void validateCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
        // Duplicates are found by upper-casing with Locale.ENGLISH, so "Id" and "ID" count as one
        // column whatever the JVM default locale is. A limit of -1 skips the length check; with a
        // limit of 30, a 31-character name throws.
        Set<String> names = new HashSet<String>();
        for (Iterator iterator = stmt.columnList.iterator(); iterator.hasNext();) {
            SqlColumnDef column = (SqlColumnDef) iterator.next();
            if (max_length_of_column_name != -1 && column.name.length() > max_length_of_column_name) {
                throw new FormaterException("column name greate than " + max_length_of_column_name
                        + ", column name is '" + column.name + "'");
            }
            if (!names.add(column.name.toUpperCase(Locale.ENGLISH))) {
                throw new FormaterException("create table statement invalid. table name is '" + stmt.name
                        + "', duplicate column '" + column.name + "'");
            }
            validConstraintName(column.containtName);
        }
        // Table-level constraint names are checked only after every column passes, so a long
        // column name is reported before a long constraint name.
        for (Iterator iterator = stmt.constraintList.iterator(); iterator.hasNext();) {
            validConstraintName(((SqlTableConstraint) iterator.next()).name);
        }
    }

    /**
     * A null name always passes, and so does any name when the limit is -1. With a limit of 30, a
     * 31-character name throws.
     */
    protected void validConstraintName(String name) throws FormaterException {
        if (max_length_of_constraint_name != -1 && name != null && name.length() > max_length_of_constraint_name) {
            throw new FormaterException("constraint name greate than " + max_length_of_constraint_name
                    + ", constraint name is '" + name + "'");
        }
    }

    /**
     * Items are joined by a bare "," because every item's text begins with a space, e.g. "ALTER
     * TABLE t ADD x INT, DROP COLUMN y". The table name is written as given, without
     * formatTableName.
     */
    protected void formatAlterTableStmt(SqlAlterTableStmt stmt) throws FormaterException {
        buffer.append("ALTER TABLE ");
        buffer.append(stmt.tableName);
        boolean flag = false;
        for (Iterator iterator = stmt.items.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(",");
            }
            Object item = iterator.next();
            if (item instanceof SqlAlterTableAddItem) {
                SqlAlterTableAddItem addItem = (SqlAlterTableAddItem) item;
                // Within one ADD item, column definitions and constraints share one comma chain.
                // Two columns and one constraint give "ADD a INT, b INT, CONSTRAINT pk PRIMARY KEY
                // (a)".
                buffer.append(" ADD ");
                boolean itemFlag = false;
                for (Iterator columns = addItem.columnDefItemList.iterator(); columns.hasNext();) {
                    if (itemFlag) {
                        buffer.append(", ");
                    }
                    formatColumnDef((SqlColumnDef) columns.next());
                    itemFlag = true;
                }
                for (Iterator constraints = addItem.constraintItemList.iterator(); constraints.hasNext();) {
                    if (itemFlag) {
                        buffer.append(", ");
                    }
                    formatTableConstraint((SqlTableConstraint) constraints.next());
                    itemFlag = true;
                }
            } else if (item instanceof SqlAlterTableDropItem) {
                SqlAlterTableDropItem dropItem = (SqlAlterTableDropItem) item;
                boolean itemFlag = false;
                // The keyword is written only before the first name of the item, so columns a and
                // b give " DROP COLUMN a, b". The constraint loop shares the same flag, so a
                // constraint after columns continues the list with ", " and gets no DROP of its
                // own.
                for (Iterator columns = dropItem.columnDefItemList.iterator(); columns.hasNext();) {
                    buffer.append(itemFlag ? ", " : " DROP COLUMN ");
                    buffer.append((String) columns.next());
                    itemFlag = true;
                }
                for (Iterator constraints = dropItem.constraintItemList.iterator(); constraints.hasNext();) {
                    String name = (String) constraints.next();
                    buffer.append(itemFlag ? ", " : " DROP ");
                    // The name PRIMARYKEY is written as "PRIMARY KEY". Any other name becomes
                    // "CONSTRAINT name", e.g. " DROP CONSTRAINT fk_a".
                    buffer.append("PRIMARYKEY".equals(name) ? "PRIMARY KEY" : "CONSTRAINT " + name);
                    itemFlag = true;
                }
            } else if (item instanceof SqlAlterTableAlterColumnItem) {
                // Reuses formatColumnDef, so the full definition, with size, default and
                // nullability, follows ALTER COLUMN.
                buffer.append(" ALTER COLUMN ");
                formatColumnDef(((SqlAlterTableAlterColumnItem) item).columnDef);
            } else if (item instanceof SqlAlterTableAddDefaultItem) {
                SqlAlterTableAddDefaultItem addDefault = (SqlAlterTableAddDefaultItem) item;
                buffer.append(" ALTER COLUMN ");
                buffer.append(addDefault.columnName);
                buffer.append(" SET DEFAULT ");
                // The default value is written with appendBrace true, so a binary default such as
                // 1 + 2 appears as "(1 + 2)".
                formatExpr(addDefault.value);
            } else if (item instanceof SqlAlterTableDropDefaultItem) {
                buffer.append(" ALTER COLUMN ");
                buffer.append(((SqlAlterTableDropDefaultItem) item).columnName);
                buffer.append(" DROP DEFAULT");
            } else {
                throw new FormaterException("unexpected alter table item: '" + item + "'");
            }
            flag = true;
        }
    }

    protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt) throws FormaterException {
        // A descending key gets DESC and an ascending key gets no keyword. formatOrderByItems, by
        // contrast, writes ASC explicitly.
        buffer.append(stmt.isUnique ? "CREATE UNIQUE INDEX " : "CREATE INDEX ");
        buffer.append(stmt.indexName);
        buffer.append(" ON ");
        buffer.append(formatTableName(stmt.tableName));
        buffer.append(" (");
        boolean flag = false;
        for (Iterator iterator = stmt.itemList.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }
            SqlOrderByItem item = (SqlOrderByItem) iterator.next();
            formatExpr(item.expr);
            if (item.mode != 0) {
                buffer.append(" DESC");
            }
            flag = true;
        }
        buffer.append(")");
        // A tablespace is added only when UUTN.isTempTable accepts the table name and options has
        // been set. The raw name is tested, before formatTableName changes it.
        if (UUTN.isTempTable(stmt.tableName) && options != null) {
            formatTableSpace(options.getTempTableSpace());
        }
    }

    protected void formatDropIndexStmt(SqlDropIndexStmt stmt) throws FormaterException {
        buffer.append("DROP INDEX ");
        buffer.append(getIndexName(stmt));
    }

    /**
     * Dialects can override this to change the text after DROP INDEX. The base returns
     * stmt.indexName unchanged.
     */
    protected String getIndexName(SqlDropIndexStmt stmt) {
        return stmt.indexName;
    }

    protected void formatDropTableStmt(SqlDropTableStmt stmt) throws FormaterException {
        buffer.append("DROP TABLE ");
        buffer.append(formatTableName(stmt.tableName));
    }

    protected void formatDropViewStmt(SqlDropViewStmt stmt) throws FormaterException {
        buffer.append("DROP VIEW ");
        buffer.append(stmt.viewName);
    }

    /**
     * Parameters follow the procedure name after one space, comma-separated, each in parentheses
     * if binary. An empty list writes just "EXEC name".
     */
    protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException {
        buffer.append("EXEC ");
        buffer.append(stmt.processName);
        if (stmt.paramList.size() != 0) {
            buffer.append(" ");
            formatExprList(stmt.paramList);
        }
    }

    protected void formatShowTablesStmt(SqlShowTablesStmt stmt) throws FormaterException {
        buffer.append("SHOW TABLES");
    }

    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) throws FormaterException {
        buffer.append("SHOW COLUMNS FROM ");
        buffer.append(stmt.tableName);
    }

    /**
     * Declarations come first, each ended by ";\n". A cursor is written as "DECLARE c CURSOR FOR
     * SELECT ...". A variable is written as its type with an optional size and "= default", e.g.
     * precision 10 and scale 2 give "DECLARE v DECIMAL(10, 2);\n". Statements follow, and END
     * closes the block.
     */
    protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
        buffer.append("BEGIN\n");
        for (Iterator iterator = stmt.declItemList.iterator(); iterator.hasNext();) {
            SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) iterator.next();
            buffer.append("DECLARE ");
            buffer.append(item.name);
            if (item instanceof SqlBlockStmt.DeclCurItem) {
                buffer.append(" CURSOR FOR ");
                formatSelectBase(((SqlBlockStmt.DeclCurItem) item).select);
            } else {
                // Any declaration that is not a cursor is cast to DeclVarItem. The size rule
                // matches formatColumnDef: precision first, then length, then nothing.
                SqlBlockStmt.DeclVarItem varItem = (SqlBlockStmt.DeclVarItem) item;
                buffer.append(" ");
                buffer.append(varItem.dataType);
                if (varItem.precision != 0) {
                    buffer.append("(").append(varItem.precision).append(", ").append(varItem.scale).append(")");
                } else if (varItem.length != 0) {
                    buffer.append("(").append(varItem.length).append(")");
                }
                if (varItem.defaultValueExpr != null) {
                    buffer.append(" = ");
                    formatExpr(varItem.defaultValueExpr);
                }
            }
            buffer.append(";\n");
        }
        formatStmtList(stmt.stmtList);
        buffer.append("END");
    }

    /**
     * Unlike format, this writes ";\n" after every statement, including the last. A body therefore
     * ends with a terminator right before END, and an empty list writes nothing.
     */
    private void formatStmtList(List stmtList) throws FormaterException {
        for (Iterator iterator = stmtList.iterator(); iterator.hasNext();) {
            formatStmt((SqlStmt) iterator.next());
            buffer.append(";\n");
        }
    }

    protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
        buffer.append("SET ");
        formatExpr(stmt.variant);
        buffer.append(" = ");
        formatExpr(stmt.value);
    }

    /**
     * The true branch always gets BEGIN ... END, even when empty. ELSE is written only when
     * falseStmtList is non-null and non-empty, e.g. "IF (x > 0) BEGIN\n...;\nEND ELSE
     * BEGIN\n...;\nEND".
     */
    protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
        buffer.append("IF ");
        formatExpr(stmt.condition);
        buffer.append(" BEGIN\n");
        formatStmtList(stmt.trueStmtList);
        buffer.append("END");
        if (stmt.falseStmtList != null && stmt.falseStmtList.size() != 0) {
            buffer.append(" ELSE BEGIN\n");
            formatStmtList(stmt.falseStmtList);
            buffer.append("END");
        }
    }

    /**
     * The condition uses appendBrace true, so a comparison appears as "WHILE (i < 10) BEGIN",
     * followed by the terminated body and END.
     */
    protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
        buffer.append("WHILE ");
        formatExpr(stmt.condition);
        buffer.append(" BEGIN\n");
        formatStmtList(stmt.stmtList);
        buffer.append("END");
    }

    /**
     * Shape: "CURSOR LOOP c INTO a, b\n", then each body statement with its own ";\n", closed by
     * END LOOP.
     */
    protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException {
        buffer.append("CURSOR LOOP ");
        buffer.append(stmt.curName);
        buffer.append(" INTO ");
        formatExprList(stmt.intoList);
        buffer.append("\n");
        formatStmtList(stmt.stmtList);
        buffer.append("END LOOP");
    }

    protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
        buffer.append("OPEN ");
        buffer.append(stmt.curName);
    }

    protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
        buffer.append("CLOSE ");
        buffer.append(stmt.curName);
    }

    protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
        buffer.append("FETCH ");
        buffer.append(stmt.curName);
        buffer.append(" INTO ");
        formatExprList(stmt.intoList);
    }

    protected void formatDeallocateStmt(SqlDeallocateStmt stmt) throws FormaterException {
        buffer.append("DEALLOCATE ");
        buffer.append(stmt.curName);
    }

    protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
        buffer.append("BREAK");
    }

    protected void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
        buffer.append("CONTINUE");
    }

    protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
        buffer.append("GOTO ");
        buffer.append(stmt.name);
    }

    /**
     * The label name is followed directly by a colon, e.g. "L1:", with no keyword.
     */
    protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
        buffer.append(stmt.name);
        buffer.append(":");
    }

    // ---------------------------------------------------------------- expressions

    /**
     * Binary expressions are written inside parentheses, so the tree's grouping survives.
     */
    protected void formatExpr(SqlExpr expr) throws FormaterException {
        formatExpr(expr, true);
    }

    /**
     * Only binary and BETWEEN nodes read appendBrace; every other kind chooses its own
     * parentheses. A null expression matches no branch and throws "unexpected expression: 'null'".
     */
    protected void formatExpr(SqlExpr expr, boolean appendBrace) throws FormaterException {
        if (expr instanceof SqlBinaryOpExpr) {
            formatBinaryOpExpr((SqlBinaryOpExpr) expr, appendBrace);
        } else if (expr instanceof SqlIdentifierExpr) {
            formatIdentifierExpr(expr);
        } else if (expr instanceof SqlCharExpr) {
            formatChar((SqlCharExpr) expr);
        } else if (expr instanceof SqlNCharExpr) {
            // The text goes between N' and ' unchanged. Unlike formatChar, this ignores the
            // "toUpperCase" switch.
            buffer.append("N'");
            buffer.append(((SqlNCharExpr) expr).text);
            buffer.append("'");
        } else if (expr instanceof SqlIntExpr) {
            // Numeric literals and variable references are copied from their stored text, not
            // reformatted from a numeric value.
            buffer.append(((SqlIntExpr) expr).text);
        } else if (expr instanceof SqlLongExpr) {
            buffer.append(((SqlLongExpr) expr).text);
        } else if (expr instanceof SqlDoubleExpr) {
            buffer.append(((SqlDoubleExpr) expr).text);
        } else if (expr instanceof SqlNullExpr) {
            formatNullExpr((SqlNullExpr) expr);
        } else if (expr instanceof SqlVarRefExpr) {
            buffer.append(((SqlVarRefExpr) expr).text);
        } else if (expr instanceof SqlAllColumnExpr) {
            buffer.append("*");
        } else if (expr instanceof SqlDateTimeExpr) {
            formatDateTimeExpr((SqlDateTimeExpr) expr);
        } else if (expr instanceof SqlMethodInvokeExpr) {
            formatMethodInvokeExpr((SqlMethodInvokeExpr) expr);
        } else if (expr instanceof SqlAggregateExpr) {
            formatAggregateExpr((SqlAggregateExpr) expr);
        } else if (expr instanceof SqlInSubQueryExpr) {
            // The tested expression keeps parentheses if it is binary, as in "(a + 1) IN (SELECT
            // ...)". The not flag turns IN into NOT IN.
            SqlInSubQueryExpr in = (SqlInSubQueryExpr) expr;
            formatExpr(in.expr);
            buffer.append(in.not ? " NOT IN (" : " IN (");
            formatSelectBase(in.subQuery);
            buffer.append(")");
        } else if (expr instanceof SqlInListExpr) {
            SqlInListExpr in = (SqlInListExpr) expr;
            formatExpr(in.expr);
            buffer.append(in.not ? " NOT IN (" : " IN (");
            formatExprList(in.targetList);
            buffer.append(")");
        } else if (expr instanceof SqlExistsExpr) {
            SqlExistsExpr exists = (SqlExistsExpr) expr;
            buffer.append(exists.not ? "NOT EXISTS (" : "EXISTS (");
            formatSelectBase(exists.subQuery);
            buffer.append(")");
        } else if (expr instanceof SqlNotExpr) {
            // NOT always supplies its own parentheses, so the operand is written with false to
            // avoid a second pair: "NOT (a = 1)", not "NOT ((a = 1))".
            buffer.append("NOT (");
            formatExpr(((SqlNotExpr) expr).expr, false);
            buffer.append(")");
        } else if (expr instanceof SqlBetweenExpr) {
            SqlBetweenExpr between = (SqlBetweenExpr) expr;
            // BETWEEN honours appendBrace like a binary node. Each of its three operands is
            // written with braces, e.g. "(x BETWEEN (a + 1) AND b)" when nested.
            if (appendBrace) {
                buffer.append("(");
            }
            formatExpr(between.testExpr);
            buffer.append(between.not ? " NOT BETWEEN " : " BETWEEN ");
            formatExpr(between.beginExpr);
            buffer.append(" AND ");
            formatExpr(between.endExpr);
            if (appendBrace) {
                buffer.append(")");
            }
        } else if (expr instanceof SqlCaseExpr) {
            formatCaseExpr((SqlCaseExpr) expr);
        } else if (expr instanceof QueryExpr) {
            // A scalar subquery is always wrapped in parentheses, whatever appendBrace says.
            buffer.append("(");
            formatSelectBase(((QueryExpr) expr).subQuery);
            buffer.append(")");
        } else if (expr instanceof SqlPriorIdentifierExpr) {
            formatPriorIdentifierExpr((SqlPriorIdentifierExpr) expr);
        } else if (expr instanceof SqlNegativeExpr) {
            // The operand is written with braces, so the minus applies to the whole group: "-(a +
            // b)" rather than "-a + b".
            buffer.append("-");
            formatExpr(((SqlNegativeExpr) expr).expr);
        } else {
            throw new FormaterException("unexpected expression: '" + expr + "'");
        }
    }

    /**
     * When valueExpr is set, it follows CASE, with parentheses if binary. WHEN conditions, THEN
     * values and ELSE are written without outer parentheses, e.g. "CASE WHEN a = 1 THEN 'x' ELSE
     * 'y' END".
     */
    protected void formatCaseExpr(SqlCaseExpr expr) throws FormaterException {
        buffer.append("CASE");
        if (expr.valueExpr != null) {
            buffer.append(" ");
            formatExpr(expr.valueExpr);
        }
        for (Iterator<SqlCaseItem> iterator = expr.itemList.iterator(); iterator.hasNext();) {
            SqlCaseItem item = iterator.next();
            buffer.append(" WHEN ");
            formatExpr(item.conditionExpr, false);
            buffer.append(" THEN ");
            formatExpr(item.valueExpr, false);
        }
        if (expr.elseExpr != null) {
            buffer.append(" ELSE ");
            formatExpr(expr.elseExpr, false);
        }
        buffer.append(" END");
    }

    /**
     * DISTINCT is written only for option SqlAggregateExpr.DISTINCT. When hasOver() reports true,
     * an OVER clause follows. The space between PARTITION BY and ORDER BY is added only when both
     * are present, e.g. "SUM(x) OVER (PARTITION BY a ORDER BY b ASC)"; with neither list it is
     * "OVER ()".
     */
    protected void formatAggregateExpr(SqlAggregateExpr expr) throws FormaterException {
        buffer.append(expr.methodName);
        buffer.append("(");
        if (expr.option == SqlAggregateExpr.DISTINCT) {
            buffer.append("DISTINCT ");
        }
        formatExprList(expr.paramList);
        buffer.append(")");
        if (expr.hasOver()) {
            buffer.append(" OVER (");
            if (expr.overExpr.partition.size() != 0) {
                buffer.append("PARTITION BY ");
                formatExprList(expr.overExpr.partition);
                if (expr.overExpr.orderBy.size() != 0) {
                    buffer.append(" ");
                }
            }
            if (expr.overExpr.orderBy.size() != 0) {
                buffer.append("ORDER BY ");
                formatOrderByItems(expr.overExpr.orderBy);
            }
            buffer.append(")");
        }
    }

    protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
        // Dot joins its operands with no spaces or parentheses, so a qualified name t.col is never
        // wrapped. This check comes first, so appendBrace has no effect on it.
        if (expr.operator == SqlBinaryOperator.Dot) {
            formatExpr(expr.left);
            buffer.append(".");
            formatExpr(expr.right);
            return;
        }
        // IS and IS NOT are always wrapped, whatever appendBrace says. Only the left operand is
        // written, followed by the NULL keyword, e.g. "(a IS NOT NULL)".
        if (expr.operator == SqlBinaryOperator.Is || expr.operator == SqlBinaryOperator.IsNot) {
            buffer.append("(");
            formatExpr(expr.left);
            buffer.append(expr.operator == SqlBinaryOperator.Is ? " IS NULL)" : " IS NOT NULL)");
            return;
        }
        // Other operators are written as "left op right" with single spaces, wrapped only when
        // appendBrace is true. Both operands use true, which keeps nested grouping, e.g. a * (b +
        // c) nested prints "(a * (b + c))".
        if (appendBrace) {
            buffer.append("(");
        }
        formatExpr(expr.left);
        buffer.append(" ");
        buffer.append(operatorText(expr.operator));
        buffer.append(" ");
        formatExpr(expr.right);
        if (appendBrace) {
            buffer.append(")");
        }
    }

    /**
     * Maps operator codes to their SQL text; Assignment and Equality both give "=". A code with no
     * case here throws, so a new SqlBinaryOperator value cannot be written until one is added.
     */
    private static String operatorText(int operator) throws FormaterException {
        switch (operator) {
        case SqlBinaryOperator.Add:
            return "+";
        case SqlBinaryOperator.As:
            return "AS";
        case SqlBinaryOperator.Assignment:
        case SqlBinaryOperator.Equality:
            return "=";
        case SqlBinaryOperator.BitwiseAnd:
            return "&";
        case SqlBinaryOperator.BitwiseOr:
            return "|";
        case SqlBinaryOperator.BitwiseXor:
            return "^";
        case SqlBinaryOperator.BooleanAnd:
            return "AND";
        case SqlBinaryOperator.BooleanOr:
            return "OR";
        case SqlBinaryOperator.Divide:
            return "/";
        case SqlBinaryOperator.GreaterThan:
            return ">";
        case SqlBinaryOperator.GreaterThanOrEqual:
            return ">=";
        case SqlBinaryOperator.LessThan:
            return "<";
        case SqlBinaryOperator.LessThanOrEqual:
            return "<=";
        case SqlBinaryOperator.LessThanOrGreater:
            return "<>";
        case SqlBinaryOperator.Like:
            return "LIKE";
        case SqlBinaryOperator.RightShift:
            return ">>";
        case SqlBinaryOperator.Modulus:
            return "%";
        case SqlBinaryOperator.Multiply:
            return "*";
        case SqlBinaryOperator.NotEqual:
            return "!=";
        case SqlBinaryOperator.NotLessThan:
            return "!<";
        case SqlBinaryOperator.NotGreaterThan:
            return "!>";
        case SqlBinaryOperator.Subtract:
            return "-";
        case SqlBinaryOperator.Union:
            return "UNION";
        case SqlBinaryOperator.NotLike:
            return "NOT LIKE";
        case SqlBinaryOperator.Concat:
            return "||";
        case SqlBinaryOperator.Escape:
            return "ESCAPE";
        default:
            throw new FormaterException("unexpected operator: " + operator);
        }
    }

    /**
     * The cast means only SqlIdentifierExpr nodes may reach this method. The identifier text is
     * written unchanged.
     */
    protected void formatIdentifierExpr(SqlExpr expr) {
        buffer.append(((SqlIdentifierExpr) expr).value);
    }

    protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr) throws FormaterException {
        // The name is written after the PRIOR keyword exactly as stored.
        buffer.append("PRIOR ");
        buffer.append(expr.value);
    }

    protected void formatChar(SqlCharExpr expr) throws FormaterException {
        buffer.append("'");
        // Any non-null "toUpperCase" entry, even Boolean.FALSE, turns this on. The text is then
        // upper-cased with the default locale; otherwise it is copied between single quotes as
        // stored.
        if (context.get("toUpperCase") != null) {
            buffer.append(expr.text.toUpperCase());
        } else {
            buffer.append(expr.text);
        }
        buffer.append("'");
    }

    protected void formatNullExpr(SqlNullExpr expr) {
        buffer.append("NULL");
    }

    /**
     * The KSQL escape form {ts'...'}, {d'...'} or {t'...'}.
     */
    protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
        // Fields are zero-padded: %04d gives the year four digits and %02d gives the other parts
        // two, so month 3 and hour 7 print as 03 and 07. Any type other than DATE_TYPE or
        // TIME_TYPE falls through to the full timestamp form.
        if (expr.timeType() == SqlDateTimeExpr.DATE_TYPE) {
            buffer.append(String.format("{d'%04d-%02d-%02d'}", expr.getYear(), expr.getMonth(), expr.getDate()));
        } else if (expr.timeType() == SqlDateTimeExpr.TIME_TYPE) {
            buffer.append(String.format("{t'%02d:%02d:%02d'}", expr.getHour(), expr.getMinute(), expr.getSecond()));
        } else {
            buffer.append(String.format("{ts'%04d-%02d-%02d %02d:%02d:%02d'}", expr.getYear(), expr.getMonth(),
                    expr.getDate(), expr.getHour(), expr.getMinute(), expr.getSecond()));
        }
    }

    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // An owner is written first, with braces, and joined by a dot, giving "owner.NAME(args)".
        // The call itself goes through the overridable hook below.
        if (expr.owner != null) {
            formatExpr(expr.owner);
            buffer.append(".");
        }
        formeatUnkownMethodInvokeExpr(expr);
    }

    /**
     * A function the dialect does not map is written as called: NAME(arg, ...).
     */
    protected void formeatUnkownMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // Each argument is in parentheses if binary. An empty parameter list gives "NAME()".
        buffer.append(expr.methodName);
        buffer.append("(");
        formatExprList(expr.parameters);
        buffer.append(")");
    }

    /**
     * Writes an identity (auto-numbered) column marker.
     */
    protected void formatIdentity(SqlExpr expr) {
        buffer.append(" IDENTITY");
    }

    // ---------------------------------------------------------------- names

    /**
     * A temp table is created without its # or ## prefix, so every later reference drops it too.
     */
    protected String formatTableName(String tableName) {
        // Checked before isTempTable, so a name UUTN.isGlobalTempTable matches loses two leading
        // characters, not one. Names that match neither check are returned unchanged.
        if (UUTN.isGlobalTempTable(tableName)) {
            return tableName.substring(2);
        }
        if (UUTN.isTempTable(tableName)) {
            return tableName.substring(1);
        }
        return tableName;
    }

    /**
     * Used for INSERT and UPDATE column lists, but not for CREATE TABLE column definitions, which
     * write column.name directly. The base returns the name unchanged.
     */
    protected String formatColumnName(String columnName) {
        return columnName;
    }

    /**
     * Doubles every single quote from index start on, so the text can stand inside a '...'
     * literal (a statement passed to PREPARE).
     */
    protected StringBuffer handleComma(StringBuffer sb, int start) {
        // Starting from 0, "a'b" becomes "a''b". The i++ after the insert steps past the new pair.
        // Without it, the original quote, shifted to i + 1, would be found again and doubled
        // forever. Text before start is left untouched.
        for (int i = start; i < sb.length(); i++) {
            if (sb.charAt(i) == '\'') {
                sb.insert(i, '\'');
                i++;
            }
        }
        return sb;
    }
}
