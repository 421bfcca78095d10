/*
 * Turns parsed KSQL statement and expression trees into PostgreSQL SQL text by overriding the
 * per-node hooks of SQLFormater, each hook appending to the inherited buffer. Statement methods
 * recurse through formatExpr, formatTableSource and formatSelectBase, which reach the overrides
 * here for literals, identifiers, operators and function calls, so a dialect choice made in one
 * method shows up wherever that node type appears. Catalog pseudo-tables and their columns, named
 * by Token values, are rewritten together: the table sources become information_schema views or a
 * pg_catalog subquery, and the matching column identifiers and literals are renamed and lowercased
 * to fit them. Some methods change the tree they format, and a FormaterException leaves whatever
 * text was already appended in the shared buffer.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.ksql.DbType;
import kd.bos.ksql.datatype.DataType;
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
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOperator;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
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
import kd.bos.ksql.dom.stmt.SqlDropViewStmt;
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
import kd.bos.ksql.exception.NotSupportedException;
import kd.bos.ksql.parser.Token;
import kd.bos.ksql.util.UUTN;

/**
 * PostgresSQL语句格式化
 */
public class PostgresSQLFormater extends SQLFormater {

    // KSQL_INDEXES with the table_name and index_name columns that KSQL_TABNAME and KSQL_INDNAME map to
    private static final String KSQL_INDEXES = "(SELECT bc.relname AS table_name, ic.relname AS index_name FROM pg_namespace n, pg_class bc, pg_class ic, pg_index i WHERE bc.relnamespace = n.oid and i.indrelid = bc.oid and i.indexrelid = ic.oid and n.nspname = 'public')";

    /**
     * Passes a null buffer on to the constructor below.
     */
    public PostgresSQLFormater() {
        this(null);
    }

    /**
     * Every method below appends to the buffer handed to SQLFormater here, reached as this.buffer,
     * and none of them clears it.
     */
    public PostgresSQLFormater(StringBuffer sb) {
        super(sb);
    }

    /**
     * Ignores the statement object and emits one fixed catalog query: the names of ordinary tables
     * (table_type 'BASE TABLE', so views are left out) in the public schema, returned in a single
     * column named name and sorted by it.
     */
    @Override
    protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {

        String sql = "select table_name as name "
                + "from information_schema.tables "
                + "where table_schema ='public' and table_type = 'BASE TABLE' "
                + "order by table_name";

        this.buffer.append(sql);
    }

    /**
     * Builds a catalog query over information_schema.columns for the public schema, aliasing the
     * standard columns to the result names default_length, data_precision, data_scale and
     * nullable. Without a table name it lists the columns of every table in that schema, and no
     * ORDER BY is added in either case.
     */
    @Override
    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
        String sql = "select column_name, data_type, character_maximum_length default_length, "
                + "numeric_precision as data_precision,numeric_scale data_scale, is_nullable nullable, table_name "
                + " from information_schema.columns where table_schema ='public' ";

        if (stmt.tableName != null && stmt.tableName.length() != 0) {
            // The name is lowercased to match the folded names PostgreSQL stores for unquoted
            // identifiers, and each single quote is doubled so it stays inside the string literal;
            // for example O'x is written as 'o''x'.
            sql += "and table_name = '" + stmt.tableName.toLowerCase().replace("'", "''") + "' ";
        }
        this.buffer.append(sql);
    }

    /**
     * Renders a procedure call as CALL name (args), each argument formatted as an expression and
     * separated by a comma and a space; an empty argument list still yields the parentheses, as in
     * CALL p ().
     */
    @Override
    protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException {
        this.buffer.append("CALL ");
        this.buffer.append(stmt.processName);
        this.buffer.append(" (");
        if (stmt.paramList.size() != 0) {
            boolean flag = false;
            for (Object expr : stmt.paramList) {
                if (flag) {
                    this.buffer.append(", ");
                }
                formatExpr((SqlExpr) expr);
                flag = true;
            }
        }
        this.buffer.append(')');
    }

    /**
     * CASCADE makes PostgreSQL also drop objects that depend on the view, such as other views
     * built on it. The view name is written exactly as given, without the lowercasing that ALTER
     * TABLE applies.
     */
    @Override
    protected void formatDropViewStmt(SqlDropViewStmt stmt) throws FormaterException {
        this.buffer.append("DROP VIEW ");
        this.buffer.append(stmt.viewName);
        this.buffer.append(" CASCADE ");
    }

    /**
     * Writes one column definition for CREATE TABLE and ALTER TABLE ADD in the order name, type,
     * nullability, DEFAULT, named constraint, PRIMARY KEY, UNIQUE, CHECK. The name is lowercased,
     * and the type text comes from addColumnDataType, which throws for type names it does not
     * know.
     */
    @Override
    protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
        if (column.name == null) {
            throw new FormaterException("column name is null");
        }

        // max_length_of_column_name is inherited; -1 switches the check off, otherwise a name
        // longer than the limit fails before anything is appended for this column. With a limit of
        // 30, a 31-character name throws.
        if (max_length_of_column_name != -1 && column.name != null
                && column.name.length() > max_length_of_column_name) {
            throw new FormaterException("column name greate than " + max_length_of_column_name + ", column name is '"
                    + column.name + "'");
        }

        this.buffer.append(column.name.toLowerCase());
        this.buffer.append(" ");
        addColumnDataType(column);

        // allowNull is three-valued: TRUE gives NULL unless the column is also the primary key,
        // FALSE gives NOT NULL, and null writes nothing, so PostgreSQL's default of a nullable
        // column applies.
        if (column.allowNull != null && column.allowNull == Boolean.TRUE) {
            if (!column.isPrimaryKey) // 防止同时出现 NULL 和 PRIMARY KEY
            {
                this.buffer.append(" NULL");
            }
        } else if (column.allowNull != null && column.allowNull == Boolean.FALSE) {
            this.buffer.append(" NOT NULL");
        }
        if (column.defaultValueExpr != null) {
            this.buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }
        // In PostgreSQL a CONSTRAINT name applies to the constraint clause written right after it,
        // which here is PRIMARY KEY, UNIQUE or CHECK. The name is passed to the inherited
        // validConstraintName before it is appended.
        if (column.containtName != null && column.containtName.length() != 0) {
            validConstraintName(column.containtName);
            this.buffer.append(" CONSTRAINT ");
            this.buffer.append(column.containtName);
        }
        if (column.isPrimaryKey) {
            this.buffer.append(" PRIMARY KEY");
        }
        if (column.isUnique) {
            this.buffer.append(" UNIQUE");
        }

        if (column.checkExpr != null) {
            this.buffer.append(" CHECK (");
            formatExpr(column.checkExpr);
            this.buffer.append(")");
        }
    }

    /**
     * Emits ALTER TABLE with the table name lowercased, then one of five item forms chosen by the
     * runtime class of stmt.item: add columns and constraints, drop columns and constraints,
     * change a column type, set a default or drop a default. Any other item class throws after
     * ALTER TABLE and the name are already in the buffer.
     */
    @Override
    protected final void formatAlterTableStmt(SqlAlterTableStmt stmt) throws FormaterException {
        this.buffer.append("ALTER TABLE ");

        this.buffer.append(stmt.tableName.toLowerCase());
        if (stmt.item instanceof SqlAlterTableAddItem) {
            SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;
            this.buffer.append(" ADD ");

            // Every added column and constraint gets its own ADD, joined by ', ADD ', which is
            // PostgreSQL's comma-separated action list. With columns c1, c2 and a constraint pk
            // the text is ADD c1 ..., ADD c2 ..., ADD CONSTRAINT pk PRIMARY KEY (c1). The flag
            // carries over from the column loop into the constraint loop, so the separator is
            // right when either list is empty.
            Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
            boolean flag = false;
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", ADD ");
                }

                SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                formatColumnDef(columnDef);
                flag = true;
            }
            // A failing constraint is rethrown with the table name prefixed to its message,
            // keeping the original exception as the cause.
            iterator = addColumnDefItem.constraintItemList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", ADD ");
                }
                SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
                try {
                    formatTableConstraint(constraint);
                } catch (FormaterException ex) {
                    throw new FormaterException("alter table statement invalid. table name is '" + stmt.tableName
                            + "', " + ex.getMessage(), ex);
                }
                flag = true;
            }
        } else if (stmt.item instanceof SqlAlterTableDropItem) {
            SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;
            this.buffer.append(" DROP ");

            // Dropped columns and constraints arrive as plain name strings and are appended
            // unchanged, without the lowercasing the table name gets. With columns a, b and
            // constraint k the result is DROP COLUMN a, DROP COLUMN b, DROP CONSTRAINT k.
            Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
            boolean flag = false;
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", DROP COLUMN ");
                } else {
                    // "COLUMN " is written before the first name. Later names are each
                    // preceded by ", DROP COLUMN ".
                    this.buffer.append("COLUMN ");
                }

                String columnDef = (String) iterator.next();
                this.buffer.append(columnDef);
                flag = true;
            }
            iterator = dropColumnDefItem.constraintItemList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", DROP CONSTRAINT ");
                } else {
                    // "CONSTRAINT " follows " DROP " directly only when no item precedes it.
                    this.buffer.append("CONSTRAINT ");
                }

                String columnDef = (String) iterator.next();
                this.buffer.append(columnDef);
                flag = true;
            }
        } else if (stmt.item instanceof SqlAlterTableAlterColumnItem) {
            // An alter-column item produces two parts: formatColumnDefForAlterColumn writes the
            // name, the type clause and any default or constraint clauses, then
            // formatColumnDefForAlterColumnNotNull may append a separate ALTER TABLE statement for
            // NOT NULL. The order matters because that second statement begins with the semicolon
            // that ends the first.
            SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) stmt.item;
            this.buffer.append(" ALTER COLUMN ");
            formatColumnDefForAlterColumn(alterColumnDefItem.columnDef);
            formatColumnDefForAlterColumnNotNull(stmt, alterColumnDefItem.columnDef);
        } else if (stmt.item instanceof SqlAlterTableAddDefaultItem) {
            // Setting a default gives ALTER COLUMN col SET DEFAULT expr; the column name is
            // written as given, not lowercased, and the value goes through the normal expression
            // formatter.
            SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) stmt.item;

            this.buffer.append(" ALTER COLUMN ");
            this.buffer.append(addDefaultItem.columnName);
            this.buffer.append(" SET DEFAULT ");
            formatExpr(addDefaultItem.value);
        } else if (stmt.item instanceof SqlAlterTableDropDefaultItem) {
            SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) stmt.item;
            this.buffer.append(" ALTER COLUMN ");
            this.buffer.append(dropDefaultItem.columnName);
            this.buffer.append(" DROP DEFAULT");
        } else {
            throw new FormaterException("TODO");
        }
    }

    /**
     * Writes a datetime literal as one quoted string of year-month-day hour:minute:second, padding
     * each part by prepending a zero to values below 10: month 3 becomes -03, minute 7 becomes :07
     * and second 0 becomes :00. The year gets the same single zero, so year 5 prints as '05, while
     * a year of 10 or more is printed unchanged.
     */
    @Override
    protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
        if (expr.getYear() < 10) {
            this.buffer.append("'0");
        } else {
            this.buffer.append("'");
        }

        this.buffer.append(expr.getYear());

        if (expr.getMonth() < 10) {
            this.buffer.append("-0");
        } else {
            this.buffer.append("-");
        }

        this.buffer.append(expr.getMonth());

        if (expr.getDate() < 10) {
            this.buffer.append("-0");
        } else {
            this.buffer.append("-");
        }

        this.buffer.append(expr.getDate());

        if (expr.getHour() < 10) {
            this.buffer.append(" 0");
        } else {
            this.buffer.append(" ");
        }

        this.buffer.append(expr.getHour());

        if (expr.getMinute() < 10) {
            this.buffer.append(":0");
        } else {
            this.buffer.append(":");
        }

        this.buffer.append(expr.getMinute());

        if (expr.getSecond() < 10) {
            this.buffer.append(":0");
        } else {
            this.buffer.append(":");
        }

        this.buffer.append(expr.getSecond());

        this.buffer.append("'");
    }

    /**
     * Renders a SELECT for PostgreSQL. SELECT INTO is rewritten to CREATE TABLE ... AS, DISTINCT
     * is the only quantifier accepted besides none, hierarchical query clauses are rejected, and a
     * row limit becomes LIMIT and OFFSET, wrapped around an ordered subquery when ORDER BY is
     * present. Clauses follow in WHERE, GROUP BY, HAVING, ORDER BY order.
     */
    @Override
    protected void formatSelect(SqlSelect select) throws FormaterException {

        // The new table name is written as given and the rest of the query follows AS, so SELECT a
        // INTO t FROM s becomes CREATE TABLE t AS SELECT a FROM s.
        if (select.into != null) {
            // SELECT ... INTO 转为 CREATE TABLE ... AS SELECT ...
            this.buffer.append("CREATE TABLE ");
            this.buffer.append(select.into.new_table);
            this.buffer.append(" AS ");
        }

        // 有排序时把查询包进子查询，再在外层加 LIMIT
        if (select.limit != null && select.limit.value != -1 && select.orderBy.size() != 0) {
            // When a limit and an ORDER BY are both present, the whole query goes inside SELECT *
            // FROM ( and the matching ') L_JOBS LIMIT n' is added at the end, so the limit applies
            // to the ordered rows. This condition has to agree with the one in the LIMIT block
            // below, which writes the closing parenthesis.
            this.buffer.append("SELECT * FROM (SELECT ");
        } else {
            this.buffer.append("SELECT ");
        }

        // distinct is an int code: 0 means no quantifier, 1 means DISTINCT, and any other value
        // throws after SELECT has already been written.
        if (select.distinct == 1) {
            this.buffer.append("DISTINCT ");
        } else if (select.distinct != 0) {
            throw new FormaterException("distinct option not support.");
        }

        Iterator iterator = select.selectList.iterator();
        boolean flag = false;
        while (iterator.hasNext()) {
            if (flag) {
                this.buffer.append(", ");
            }
            SqlSelectItem item = (SqlSelectItem) iterator.next();

            // Aliases are lowercased. A string literal that has an alias is wrapped in CAST(... AS
            // VARCHAR) so the output column is typed VARCHAR instead of whatever PostgreSQL infers
            // for a bare literal; 'x' AS Code becomes CAST('x' AS VARCHAR) AS code.
            if (item.alias != null && item.alias.length() != 0) {
                if ((item.expr instanceof SqlCharExpr) || (item.expr instanceof SqlNCharExpr)) {
                    this.buffer.append("CAST(");
                    formatExpr(item.expr);
                    this.buffer.append(" AS VARCHAR)");
                } else {
                    formatExpr(item.expr);
                }

                this.buffer.append(" AS ");
                this.buffer.append(item.alias.toLowerCase());

            } else {
                // Unaliased items are formatted with the false flag, the one formatBinaryOpExpr
                // receives as appendBrace, so a top-level expression such as a + b is not wrapped
                // in parentheses.
                formatExpr(item.expr, false);
            }
            flag = true;
        }

        if (select.tableSource != null) {
            this.buffer.append(" FROM ");
            formatTableSource(select.tableSource);
        }

        if (select.condition != null) {
            this.buffer.append(" WHERE ");
            formatExpr(select.condition);
        }

        // This check runs after FROM and WHERE are already in the buffer, so a rejected query
        // leaves a partial statement there.
        if (select.hierarchicalQueryClause != null) {
            throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
        }

        if (select.groupBy.size() != 0) {
            this.buffer.append(" GROUP BY ");

            flag = false;
            for (iterator = select.groupBy.iterator(); iterator.hasNext();) {
                if (flag) {
                    this.buffer.append(", ");
                }
                SqlExpr expr = (SqlExpr) iterator.next();
                formatExpr(expr);
                flag = true;
            }
        }

        if (select.having != null) {
            this.buffer.append(" HAVING ");
            formatExpr(select.having);
        }

        // Each ORDER BY item carries mode 0 for ascending; every other mode value is written as
        // DESC, and the direction is always spelled out.
        if (select.orderBy.size() != 0) {
            this.buffer.append(" ORDER BY ");

            flag = false;
            for (iterator = select.orderBy.iterator(); iterator.hasNext();) {
                if (flag) {
                    this.buffer.append(", ");
                }

                SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();

                formatExpr(orderByIterm.expr);

                if (orderByIterm.mode == 0) {
                    this.buffer.append(" ASC");
                } else {
                    this.buffer.append(" DESC");
                }

                flag = true;
            }
        }

        // A limit value of -1 means no limit. With limit 10, offset 20 and ORDER BY x the output
        // is SELECT * FROM (SELECT ... ORDER BY x ASC) L_JOBS LIMIT 10 OFFSET 20; without ORDER BY
        // the same values give ... LIMIT 10 OFFSET 20 with no wrapper. An offset of 0 is left out.
        if (select.limit != null && select.limit.value != -1) {
            if (select.orderBy.size() != 0) {
                this.buffer.append(") L_JOBS LIMIT ");
            } else {
                this.buffer.append(" LIMIT ");
            }

            this.buffer.append(select.limit.value);

            // Limit type 1 is rejected after LIMIT n has been written; any other type uses value
            // as a row count and offset as the number of rows to skip.
            if (select.limit.type == 1) {
                throw new FormaterException("Not support");
            } else {
                if (select.limit.offset != 0) {
                    this.buffer.append(" OFFSET ");
                    this.buffer.append(select.limit.offset);
                }
            }
        }
    }

    private boolean formatSelectColumnList(SqlSelect select) throws FormaterException {
        Iterator iterator;
        boolean flag;
        flag = false;
        for (iterator = select.selectList.iterator(); iterator.hasNext();) {
            if (flag) {
                this.buffer.append(", ");
            }
            SqlSelectItem item = (SqlSelectItem) iterator.next();

            if (item.alias != null && item.alias.length() != 0) {
                if ((item.expr instanceof SqlCharExpr) || (item.expr instanceof SqlNCharExpr)) {
                    this.buffer.append("CAST(");
                    formatExpr(item.expr);
                    this.buffer.append(" AS VARCHAR)");
                } else {
                    formatExpr(item.expr);
                }

                this.buffer.append(" AS ");
                this.buffer.append(item.alias.toLowerCase());
            } else {
                formatExpr(item.expr, false);
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Translates a function call. When the call has an owner, the owner expression and a dot come
     * first. The name is uppercased and matched against a fixed set of functions from several
     * dialects; each branch checks the argument count and throws FormaterException when it does
     * not fit, and a name with no branch goes to the inherited formeatUnkownMethodInvokeExpr.
     * Arguments are formatted recursively, so nested calls are translated too.
     */
    @Override
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        if (expr.owner != null) {
            formatExpr(expr.owner);
            this.buffer.append('.');
        }

        // methodNameI is uppercase, so every compareTo test against an uppercase name matches
        // however the call was spelled; SIGN, CHARINDEX and LEFT use compareToIgnoreCase, which
        // gives the same result.
        String methodNameI = expr.methodName.toUpperCase();

        // POSTGRES 内置函数
        if (methodNameI.compareTo("ABS") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ABS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("ACOS") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ACOS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("ASIN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ASIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("ATAN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ATAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("ATN2") == 0) {
            if (expr.parameters.size() == 2) {
                this.buffer.append("ATN2(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("CEILING") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("CEILING(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("COS") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("COS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("EXP") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("EXP(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("FLOOR") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("FLOOR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("MOD") == 0) {
            // MOD is written as the infix % operator inside its own parentheses, so MOD(a, b) * 2
            // keeps its grouping as (a % b) * 2.
            if (expr.parameters.size() == 2) {
                this.buffer.append("(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(" % ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("LOG") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("LOG(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("POWER") == 0) {
            if (expr.parameters.size() == 2) {
                this.buffer.append("POWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("ROUND") == 0) {
            // Two-argument ROUND passes straight through. A three-argument call needs an integer
            // literal as its third argument: 0 keeps ROUND, any other value turns the call into
            // TRUNC of the first two arguments. ROUND(x, 2, 0) becomes ROUND(x, 2) and ROUND(x, 2,
            // 1) becomes TRUNC(x, 2); a column or expression as the third argument throws.
            if (expr.parameters.size() == 2) {
                this.buffer.append("ROUND(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else if (expr.parameters.size() == 3) {
                SqlExpr thirdExpr = (SqlExpr) expr.parameters.get(2);
                if (thirdExpr instanceof SqlIntExpr) {
                    int val = Integer.parseInt(((SqlIntExpr) thirdExpr).text);

                    if (val == 0) {

                        this.buffer.append("ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");

                    } else // 第三个参数非 0 时截断而不是四舍五入
                    {
                        this.buffer.append("TRUNC(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    }
                } else {
                    throw new FormaterException("ERROR");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareToIgnoreCase("SIGN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("SIGN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("SIN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("SIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("SQRT") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("SQRT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("TAN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("TAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        // MSSQLSERVER 内置函数
        else if (methodNameI.compareTo("CONVERT") == 0) {
            // CONVERT takes the target type as a bare identifier in its first argument. DATETIME
            // parses the second argument with TO_TIMESTAMP and the fixed pattern YYYY-MM-DD
            // HH24:MI:SS, the four character types emit the value with no conversion, and any
            // other type name throws.
            if (expr.parameters.get(0) instanceof SqlIdentifierExpr) {
                SqlIdentifierExpr identExpr = (SqlIdentifierExpr) expr.parameters.get(0);

                if (identExpr.value.compareToIgnoreCase("DATETIME") == 0) {
                    this.buffer.append("TO_TIMESTAMP(");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
                } else if (identExpr.value.compareToIgnoreCase("VARCHAR") == 0
                        || identExpr.value.compareToIgnoreCase("NVARCHAR") == 0
                        || identExpr.value.compareToIgnoreCase("CHAR") == 0
                        || identExpr.value.compareToIgnoreCase("NCHAR") == 0) {
                    formatExpr((SqlExpr) expr.parameters.get(1));
                } else {
                    throw new FormaterException("TODO");
                }
            }
        }

        else if (methodNameI.compareTo("CURDATE") == 0) {
            if (expr.parameters.size() == 0) {
                this.buffer.append("current_date");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("CURTIME") == 0) {
            // CURDATE maps to current_date, while CURTIME maps to now(), which in PostgreSQL
            // returns a full timestamp with time zone rather than only the time of day.
            if (expr.parameters.size() == 0) {
                this.buffer.append("now()");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("DATEADD") == 0) {
            // Two-argument DATEADD adds seconds by appending a quoted interval: DATEADD(d, 30)
            // becomes d + '30 second', the count being formatted inside the quotes so its text
            // becomes part of the interval string. The base must be an identifier or a binary
            // expression such as t.d; anything else throws.
            if (expr.parameters.size() == 2) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" second'");
                } else {
                    throw new FormaterException("ADD_SECONDS parameter(0) error");
                }
            } else if (expr.parameters.size() == 3) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    // In the three-argument form, "timestamp" is written directly before a literal
                    // third argument, which makes a typed literal such as timestamp'...'; a column
                    // or other expression is written as is. The unit word inside the interval comes
                    // from the first argument.
                    if (expr.parameters.get(2) instanceof SqlDateTimeExpr || expr.parameters.get(2) instanceof SqlCharExpr) {
                        this.buffer.append("timestamp");
                    }
                    // Example of the three-argument form: DATEADD(DAY, 3, d) becomes d + '3 DAY',
                    // the unit identifier being written as spelled. With a string or datetime
                    // literal as the third argument, the output starts with timestamp immediately
                    // followed by the quoted value.
                    formatExpr((SqlExpr) expr.parameters.get(2));
                    this.buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" ");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append("'");
                } else {
                    throw new FormaterException("ADD_SECONDS parameter(0) error");
                }
            }
        }

        else if (methodNameI.compareTo("DATEDIFF") == 0) {
            if (expr.parameters.size() == 2) {
                // Two-argument DATEDIFF takes the total seconds of (second minus first),
                // truncated, giving the result in seconds.
                this.buffer.append("trunc(date_part('epoch',(");
                // The operands are reversed relative to the call so that a later second argument
                // gives a positive count: if b is 90 seconds after a, DATEDIFF(a, b) yields 90,
                // and -90 with the arguments swapped.
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(" - ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")))");

            } else if (expr.parameters.size() == 3) {
                // The three-argument form reads DATEDIFF(datepart, start, end): argument 1 is the
                // start and argument 2 the end. The datepart must be a non-empty identifier,
                // matched case-insensitively against its long name and abbreviations; a literal or
                // other expression in its place throws illegal datepart.
                SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                if (datepartExpr instanceof SqlIdentifierExpr) {
                    String datepart = ((SqlIdentifierExpr) datepartExpr).value;

                    if (datepart == null || datepart.length() == 0) {
                        throw new FormaterException("illegal datepart.");
                    }

                    /*
                     * DATEDIFF ( datepart , startdate , enddate )
                     *
                     * datepart Is the parameter that specifies on which part
                     * of the date to calculate a difference.
                     */
                    datepart = datepart.toUpperCase();
                    if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {
                        // YEAR counts whole years through age(end, start), so two points eleven
                        // months apart give 0, not 1.
                        this.buffer.append("date_part('year',age(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        this.buffer.append(",");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append("))");
                    }

                    else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) {
                        // MONTH combines the year and month fields of the same age interval: an
                        // age of 1 year 3 months gives 1 * 12 + 3 = 15. Leftover days do not
                        // count.
                        this.buffer.append("(date_part('year',age(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        this.buffer.append(",");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append("))*12 ");
                        this.buffer.append(" + date_part('month',age(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        this.buffer.append(",");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")))");
                    }

                    else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) {
                        // DAY subtracts the two values directly and takes the day field of the
                        // resulting interval, so only whole days count; a difference of 2 days 20
                        // hours gives 2.
                        this.buffer.append("date_part('day',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        this.buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append("))");
                    }

                    else if ("HOUR".equals(datepart) || "HH".equals(datepart)) {
                        // Hours, minutes and seconds are all derived from the total seconds of the
                        // difference, divided by 3600, 60 and 1 respectively and truncated.
                        this.buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        this.buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")) / 3600)");
                    }

                    else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) {
                        // For an end 9000 seconds after the start, HOUR gives trunc(9000 / 3600) =
                        // 2, MINUTE gives trunc(9000 / 60) = 150 and SECOND gives 9000.
                        this.buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        this.buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")) / 60)");
                    }

                    else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) {
                        this.buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        this.buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")))");
                    } else {
                        throw new FormaterException("not support datepart:" + datepart);
                    }
                } else {
                    throw new FormaterException("illegal datepart.");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("DATENAME") == 0) {
            if (expr.parameters.size() == 2) {
                SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                if (datepartExpr instanceof SqlIdentifierExpr) {
                    // DATENAME returns numbers here, not names: each datepart maps to the
                    // DATE_PART field of the same meaning, with DAYOFYEAR, DY and Y mapped to doy.
                    // Unknown dateparts throw not support datepart.
                    String datepart = ((SqlIdentifierExpr) datepartExpr).value;

                    if (datepart == null || datepart.length() == 0) {
                        throw new FormaterException("illegal datepart.");
                    }

                    /*
                     * DATENAME ( datepart , date )
                     *
                     * datepart Is the part of date to return.
                     */
                    datepart = datepart.toUpperCase();
                    if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {
                        this.buffer.append("DATE_PART('year', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    }

                    else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) {
                        this.buffer.append("DATE_PART('month', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    }

                    else if ("QUARTER".equals(datepart) || "QQ".equals(datepart) || "Q".equals(datepart)) {
                        this.buffer.append("DATE_PART('quarter', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    }

                    else if ("DAYOFYEAR".equals(datepart) || "DY".equals(datepart) || "Y".equals(datepart)) {
                        this.buffer.append("DATE_PART('doy', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    }

                    else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) {
                        this.buffer.append("DATE_PART('day', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    }

                    else if ("WEEK".equals(datepart) || "WK".equals(datepart) || "WW".equals(datepart)) {
                        // WEEK adds 1 to DATE_PART('week'), which is the ISO week number; the
                        // one-argument WEEK function further down does not add it, so the two
                        // forms differ by one for the same value.
                        this.buffer.append("DATE_PART('week', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(") + 1");
                    }

                    else if ("HOUR".equals(datepart) || "HH".equals(datepart)) {
                        this.buffer.append("DATE_PART('hour', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    }

                    else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) {
                        this.buffer.append("DATE_PART('minute', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    }

                    else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) {
                        this.buffer.append("DATE_PART('second', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    } else {
                        throw new FormaterException("not support datepart:" + datepart);
                    }
                }
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("DAYNAME") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DATENAME(DW, ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("DAYOFMONTH") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DATE_PART('day', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("DAYOFWEEK") == 0) {
            // isodow numbers the days Monday 1 through Sunday 7.
            if (expr.parameters.size() == 1) {
                this.buffer.append("DATE_PART('isodow', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("DAYOFYEAR") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DATE_PART('doy', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("GETDATE") == 0) {
            // GETDATE and NOW both map to LOCALTIMESTAMP, the current time as a timestamp without
            // time zone, unlike CURTIME above, which uses now().
            if (expr.parameters.size() == 0) {
                this.buffer.append("LOCALTIMESTAMP");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("HOUR") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DATE_PART('hour', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("MINUTE") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DATE_PART('minute', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("MONTH") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DATE_PART('month', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("MONTHNAME") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DATENAME(MM, ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("NOW") == 0) {
            if (expr.parameters.size() == 0) {
                this.buffer.append("LOCALTIMESTAMP");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("QUARTER") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DATE_PART('quarter', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("SECOND") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DATE_PART('second', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("WEEK") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DATE_PART('week', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("YEAR") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DATE_PART('year', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("TO_DATE") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(" AS TIMESTAMP)");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("MONTHS_BETWEEN") == 0) {
            // MONTHS_BETWEEN(a, b) counts from b to a using only the year and month fields: with a
            // in month 3 of one year and b in month 11 of the year before, it gives 1 * 12 + 3 -
            // 11 = 4, whatever the days are. Each argument is written twice.
            if (expr.parameters.size() == 2) {
                this.buffer.append("((DATE_PART('year', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(") - DATE_PART('year', ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")) * 12 + DATE_PART('month', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(") - DATE_PART('month', ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append("))");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("ADD_MONTHS") == 0) {
            // ADD_MONTHS, ADD_YEARS, ADD_DAYS, ADD_HOURS, ADD_MINUTES and ADD_SECONDS share one
            // pattern, base + 'n unit', so ADD_MONTHS(d, 2) becomes d + '2 month'. The base has to
            // be an identifier or a binary expression such as the qualified column t.d; a literal
            // or function call as the base throws.
            if (expr.parameters.size() == 2) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" month'");
                } else {
                    throw new FormaterException("ADD_MONTHS parameter(0) error");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("ADD_YEARS") == 0) {
            if (expr.parameters.size() == 2) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" year'");
                } else {
                    throw new FormaterException("ADD_YEARS parameter(0) error");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("ADD_DAYS") == 0) {
            if (expr.parameters.size() == 2) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" day'");
                } else {
                    throw new FormaterException("ADD_DAYS parameter(0) error");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("ADD_HOURS") == 0) {
            if (expr.parameters.size() == 2) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" hour'");
                } else {
                    throw new FormaterException("ADD_HOURS parameter(0) error");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("ADD_MINUTES") == 0) {
            if (expr.parameters.size() == 2) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" minute'");
                } else {
                    throw new FormaterException("ADD_MINUTES parameter(0) error");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("ADD_SECONDS") == 0) {

            if (expr.parameters.size() == 2) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" second'");
                } else {
                    throw new FormaterException("ADD_SECONDS parameter(0) error");
                }
            } else {
                throw new FormaterException("ERROR");

            }
        }

        else if (methodNameI.compareTo("ASCII") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ASCII(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("CHAR") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareToIgnoreCase("CHARINDEX") == 0) {
            // Two-argument CHARINDEX(sub, s) becomes POSITION(sub IN s), which also returns a
            // 1-based position, or 0 when sub is absent.
            if (expr.parameters.size() == 2) {
                this.buffer.append("POSITION(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(" IN ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else if (expr.parameters.size() == 3) {
                this.buffer.append("POSITION(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(" IN ");
                this.buffer.append("SUBSTRING(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(" from ");
                this.buffer.append((SqlExpr) expr.parameters.get(2));
                this.buffer.append("))");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("NEWID") == 0) {
            if (expr.parameters.size() == 0) {
                this.buffer.append("LOWER(NEWID())");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("NEWBOSID") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("NEWBOSID(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
        }

        else if (methodNameI.compareTo("CONCAT") == 0) {
            // CONCAT keeps any number of arguments from one up: all but the last are followed by
            // ', ' and the last closes the list, so CONCAT(a, b, c) is written as CONCAT(a, b, c).
            // Zero arguments throw with the count in the message.
            if (expr.parameters.size() >= 1) {
                this.buffer.append("CONCAT(");
                int ps = expr.parameters.size() - 1;
                for (int pi = 0; pi < ps; pi++) {
                    formatExpr((SqlExpr) expr.parameters.get(pi));
                    this.buffer.append(", ");
                }
                formatExpr((SqlExpr) expr.parameters.get(expr.parameters.size() - 1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }

        }

        else if (methodNameI.compareToIgnoreCase("LEFT") == 0) {
            // LEFT(s, n) becomes SUBSTR(s, 1, n), the first n characters counting from position 1.
            if (expr.parameters.size() == 2) {
                this.buffer.append("SUBSTR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", 1, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("LEN") == 0) {
            // LEN and LENGTH both become CHAR_LENGTH, which counts characters rather than bytes.
            if (expr.parameters.size() == 1) {
                this.buffer.append("CHAR_LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("LENGTH") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("CHAR_LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("LOWER") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("LOWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("LCASE") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("LOWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("LTRIM") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("LTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("REPLACE") == 0) {
            if (expr.parameters.size() == 3) {
                this.buffer.append("REPLACE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("RIGHT") == 0) {
            if (expr.parameters.size() == 2) {
                this.buffer.append("RIGHT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("RTRIM") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("RTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("SOUNDEX") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("SOUNDEX(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("SUBSTRING") == 0) {
            if (expr.parameters.size() == 3) {
                this.buffer.append("SUBSTRING(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("TRIM") == 0) {
            // TRIM is written as LTRIM(RTRIM(x)), stripping both ends by nesting the two one-sided
            // functions.
            if (expr.parameters.size() == 1) {
                this.buffer.append("LTRIM(RTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append("))");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("UCASE") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("UPPER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("UPPER") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("UPPER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if ((methodNameI.compareTo("TOCHAR") == 0) || (methodNameI.compareTo("TO_CHAR") == 0)) {
            // TO_CHAR and TOCHAR: one argument becomes a plain VARCHAR cast. Two arguments are
            // accepted only for three date format strings, compared case-insensitively and
            // re-emitted in a fixed spelling, and three only when the second argument is the word
            // NUMBER. Each two- and three-argument test casts the second argument to SqlCharExpr,
            // and any other shape throws not support function.
            if (expr.parameters.size() == 1) {
                this.buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(" AS VARCHAR)");
            } else if ((expr.parameters.size() == 2)
                    && (((SqlCharExpr) expr.parameters.get(1)).text.toString().compareToIgnoreCase("YYYY-MM-DD") == 0)) {
                this.buffer.append("TO_CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", 'YYYY-MM-DD')");
            } else if ((expr.parameters.size() == 2)
                    && (((SqlCharExpr) expr.parameters.get(1)).text.toString()
                            .compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS") == 0)) {
                this.buffer.append("TO_CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
            } else if ((expr.parameters.size() == 2)
                    && (((SqlCharExpr) expr.parameters.get(1)).text.toString()
                            .compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS.FF9") == 0)) {
                this.buffer.append("TO_CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", 'YYYY-MM-DD HH24:MI:SS.FF9')");
            } else if ((expr.parameters.size() == 3)
                    && (((SqlCharExpr) expr.parameters.get(1)).text.toString().compareToIgnoreCase("NUMBER") == 0)) {
                if (expr.parameters.get(2).getClass() == SqlCharExpr.class) {
                    this.buffer.append("TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", ");
                    formatExpr((SqlExpr) expr.parameters.get(2));
                    this.buffer.append(")");
                } else if (expr.parameters.get(2).getClass() == SqlIntExpr.class) {
                    // With an integer precision the format mask is a run of 9s ending in 0, then D
                    // and precision more 9s, so precision 2 ends in 990D99. The 0 keeps a digit
                    // before the decimal point, so 0.5 prints as 0.50, and Trim removes the blank
                    // that PostgreSQL's TO_CHAR leaves for the sign.
                    this.buffer.append("Trim(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", '999999999999999999999999999990D");
                    int precision = ((SqlIntExpr) expr.parameters.get(2)).value;
                    for (int i = 0; i < precision; i++)
                        this.buffer.append("9");

                    this.buffer.append("'))");
                } else {
                    throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
                }
            } else {
                throw new FormaterException("not support function " + methodNameI);
            }
        }

        else if (methodNameI.compareTo("ISNULL") == 0) {
            // ISNULL(a, b) becomes CASE WHEN a IS NULL THEN b ELSE a END, so the first argument
            // appears twice in the output.
            if (expr.parameters.size() == 2) {
                this.buffer.append("CASE WHEN ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(" IS NULL THEN ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(" ELSE ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(" END");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("NULLIF") == 0) {
            if (expr.parameters.size() == 2) {
                this.buffer.append("NULLIF(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("TO_NUMBER") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(" AS FLOAT)");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if ((methodNameI.compareTo("TO_INT") == 0) || (methodNameI.compareTo("TO_INTEGER") == 0)) {
            // TO_INT and TO_INTEGER cast through FLOAT first so that text with a fractional part
            // such as '3.7' is accepted; PostgreSQL's FLOAT to INTEGER cast then rounds it to 4
            // rather than truncating.
            if (expr.parameters.size() == 1) {
                this.buffer.append("CAST(CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(" AS FLOAT) AS INTEGER)");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if ((methodNameI.compareTo("TO_DECIMAL") == 0) || (methodNameI.compareTo("DECIMAL") == 0)
                || (methodNameI.compareTo("DEC") == 0)) {
            // TO_DECIMAL, DECIMAL and DEC take either one argument, giving an unconstrained
            // DECIMAL, or three, where the second and third become precision and scale:
            // TO_DECIMAL(x, 10, 2) is CAST(x AS DECIMAL(10, 2)). Two arguments throw with the
            // count in the message.
            if (expr.parameters.size() == 1) {
                this.buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(" AS DECIMAL)");
            } else if (expr.parameters.size() == 3) {
                this.buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(" AS DECIMAL(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                this.buffer.append("))");
            } else {
                throw new FormaterException("TO_DECIMAL's parameters num: " + expr.parameters.size());

            }
        }

        else if (methodNameI.compareTo("NEWID") == 0) {
            if (expr.parameters.size() == 0) {
                this.buffer.append("NEWID()");
            } else {
                throw new FormaterException("ERROR");
            }
        }

        else if (methodNameI.compareTo("NATIVE_TYPE") == 0) {
            // NATIVE_TYPE takes a string literal holding a type name; DataType for PostgreSQL
            // turns it into the native type name, which is written back as a new string literal
            // through the normal expression formatting.
            if (expr.parameters.size() == 1) {
                SqlCharExpr cexpr = (SqlCharExpr) expr.parameters.get(0);
                String type = cexpr.text;
                DataType d = DataType.getDataType(DbType.PostgreSQL);
                type = d.nativeType(type);
                formatExpr(new SqlCharExpr(type));
            } else {
                throw new FormaterException("ERROR parameterNATIVE_TYPE");
            }
        }

        else if (methodNameI.compareTo("FIND_IN_SET") == 0) {
            if (expr.parameters.size() == 2) {
                this.buffer.append(expr.parameters.get(0));
                this.buffer.append(" =any(?) ");
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
        }
        else if (methodNameI.compareTo("NOT_FIND_IN_SET") == 0) {
            if (expr.parameters.size() == 2) {
                this.buffer.append(expr.parameters.get(0));
                this.buffer.append(" !=any(?) ");
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
        }

        else {
            // Names not matched above are handed to the inherited handler for unknown functions.
            formeatUnkownMethodInvokeExpr(expr);
        }
    }

    /**
     * Formats a binary expression. Is, IsNot, Dot, Escape, Equality, Add and As have their own
     * branches that return early; all other operators go through the switch, which writes left,
     * operator and right, enclosed in parentheses only when appendBrace is true. Bitwise operators
     * and unlisted codes throw.
     */
    @Override
    protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {

        // Is and IsNot ignore the right operand and always write IS NULL or IS NOT NULL inside
        // parentheses, whatever appendBrace says.
        if (expr.operator == SqlBinaryOperator.Is) {
            this.buffer.append("(");
            formatExpr(expr.left);
            this.buffer.append(" IS NULL)");
            return;
        }

        if (expr.operator == SqlBinaryOperator.IsNot) {
            this.buffer.append("(");
            formatExpr(expr.left);
            this.buffer.append(" IS NOT NULL)");
            return;
        }

        if (expr.operator == SqlBinaryOperator.Dot) {
            formatExpr(expr.left);
            this.buffer.append(".");
            formatExpr(expr.right);
            return;
        }

        // ESCAPE formats both sides without extra parentheses, so a LIKE and its escape character
        // read as x LIKE 'a!%' ESCAPE '!'.
        if (expr.operator == SqlBinaryOperator.Escape) {
            formatExpr(expr.left, false);
            this.buffer.append(" ESCAPE ");
            formatExpr(expr.right, false);
            return;
        }

        if (expr.operator == SqlBinaryOperator.Equality) {
            formatExpr(expr.left);
            this.buffer.append(" = ");

            // When a catalog column token is compared with a string literal, such as a table-name
            // token against 'T_Sales', the literal goes through formatChar with toLower set and
            // comes out as 't_sales'. This matches the lowercase names PostgreSQL stores for
            // unquoted identifiers; the left side is renamed by formatIdentifierExpr.
            if ((expr.right instanceof SqlCharExpr) && (expr.left instanceof SqlIdentifierExpr)) {
                String ident = ((SqlIdentifierExpr) expr.left).value.toUpperCase();
                if (Token.KSQL_COL_NAME.value.equals(ident) || Token.KSQL_COL_DEFAULT.value.equals(ident)
                        || Token.KSQL_COL_TABNAME.value.equals(ident) || Token.INDNAME.value.equals(ident)
                        || Token.TABNAME.value.equals(ident) || Token.KSQL_CONS_NAME.value.equals(ident)
                        || Token.KSQL_CONS_TABNAME.value.equals(ident) || Token.KSQL_CONS_TYPE.value.equals(ident)) {

                    formatChar((SqlCharExpr) expr.right, true);
                } else {
                    formatExpr(expr.right);
                }
            } else {
                formatExpr(expr.right);
            }
            return;
        } else if (expr.operator == SqlBinaryOperator.Add) {
            // Add chains are flattened: a nested Add on either side is formatted without its own
            // parentheses while other nested operators keep theirs, so (a + b) + c with
            // appendBrace true becomes (a + b + c).
            if (appendBrace) {
                this.buffer.append("(");
            }

            if (expr.left instanceof SqlBinaryOpExpr) {
                SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) expr.left;
                if (binaryOpLeft.operator == SqlBinaryOperator.Add) {
                    formatExpr(binaryOpLeft, false);
                } else {
                    formatExpr(binaryOpLeft);
                }
            } else {
                formatExpr(expr.left);
            }

            this.buffer.append(" + ");
            if (expr.right instanceof SqlBinaryOpExpr) {
                SqlBinaryOpExpr binaryOpRight = (SqlBinaryOpExpr) expr.right;
                if (binaryOpRight.operator == SqlBinaryOperator.Add) {
                    formatExpr(binaryOpRight, false);
                } else {
                    formatExpr(binaryOpRight);
                }
            } else {
                formatExpr(expr.right);
            }

            if (appendBrace) {
                this.buffer.append(")");
            }
            return;
        } else if (expr.operator == SqlBinaryOperator.As) {
            // As writes the alias lowercased and bare: an identifier, char literal or nchar
            // literal on the right is written from its text without quotes, so x AS 'Total'
            // becomes x AS total. Any other right side is formatted as an expression.
            formatExpr(expr.left);
            this.buffer.append(" AS ");

            if (expr.right instanceof SqlIdentifierExpr) {
                String alias = ((SqlIdentifierExpr) expr.right).value.toLowerCase();
                this.buffer.append(alias);
            } else if (expr.right instanceof SqlCharExpr) {
                String alias = ((SqlCharExpr) expr.right).text.toLowerCase();
                this.buffer.append(alias);
            } else if (expr.right instanceof SqlNCharExpr) {
                String alias = ((SqlNCharExpr) expr.right).text.toLowerCase();
                this.buffer.append(alias);
            } else {
                formatExpr(expr.right);
            }
            return;
        }

        if (appendBrace) {
            this.buffer.append("(");
        }

        formatExpr(expr.left);

        // The remaining operators map to their PostgreSQL spellings; NotEqual is written as != and
        // LessThanOrGreater as <>, which PostgreSQL treats alike, and Concat as ||.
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

        case SqlBinaryOperator.Concat:
            this.buffer.append(" || ");
            break;

        default:
            throw new FormaterException("not support");
        }

        formatExpr(expr.right);

        if (appendBrace) {
            this.buffer.append(")");
        }
    }

    /**
     * Writes CREATE [TEMPORARY] TABLE name (columns, constraints) after the inherited
     * validateCreateTableStmt check. Columns are separated by ', ' and formatted by
     * formatColumnDef; table constraints follow through formatTableConstraintList, which supplies
     * its own leading comma.
     */
    @Override
    protected void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {

        validateCreateTableStmt(stmt);

        this.buffer.append("CREATE");

        int temporary_table_type = 0;

        // A name that isGlobalTempTable accepts loses its first two characters, one that
        // isTempTable accepts loses its first, and stmt.name is overwritten, so the statement
        // object keeps the shortened name after formatting. The global test runs first, and
        // temporary_table_type records which case applied for the ON COMMIT clause at the end.
        if (UUTN.isGlobalTempTable(stmt.name)) {
            this.buffer.append(" TEMPORARY");
            stmt.name = stmt.name.substring(2);
            temporary_table_type = 1;
        } else if (UUTN.isTempTable(stmt.name)) {
            this.buffer.append(" TEMPORARY");
            stmt.name = stmt.name.substring(1);
            temporary_table_type = 2;
        }

        this.buffer.append(" TABLE ");

        // Unlike ALTER TABLE, the table name is written without lowercasing.
        this.buffer.append(stmt.name);

        this.buffer.append(" (");

        boolean flag = false;
        for (Iterator iterator = stmt.columnList.iterator(); iterator.hasNext();) {
            if (flag) {
                this.buffer.append(", ");
            }

            SqlColumnDef column = (SqlColumnDef) iterator.next();

            formatColumnDef(column);

            flag = true;
        }

        formatTableConstraintList(stmt.constraintList);

        this.buffer.append(")");

        // 临时表类型增加“删除行”和“保存行”
        if (temporary_table_type == 1) {
            // ON COMMIT DELETE ROWS empties the table at every commit, while PRESERVE ROWS keeps
            // its rows across commits until the session ends.
            this.buffer.append(" ON COMMIT DELETE ROWS ");
        } else if (temporary_table_type == 2) {
            this.buffer.append(" ON COMMIT PRESERVE ROWS ");
        }

    }

    /**
     * Formats a FROM item: a simple table, a join or a parenthesized subquery, and a null source
     * writes nothing. Catalog pseudo-table tokens become information_schema views, or the
     * KSQL_INDEXES pg_catalog subquery for indexes, so their columns match the renames in
     * formatIdentifierExpr; other table names are lowercased.
     */
    @Override
    protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource == null) {
            return;
        }

        if (tableSource instanceof SqlTableSource) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                this.buffer.append("information_schema.tables");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                this.buffer.append("information_schema.columns");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                // The index source is a subquery, so it is named KSQL_INDEXES when the caller gave
                // no alias; with an alias, only that alias follows, added by the common block
                // below.
                this.buffer.append(KSQL_INDEXES);
                if (simpleTableSource.alias == null || simpleTableSource.alias.length() == 0) {
                    this.buffer.append(" KSQL_INDEXES");
                }
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                this.buffer.append("information_schema.table_constraints");
            } else {
                this.buffer.append(simpleTableSource.name.toLowerCase());
            }
            if ((simpleTableSource.alias != null) && (simpleTableSource.alias.length() != 0)) {
                this.buffer.append(" ");
                this.buffer.append(simpleTableSource.alias.toLowerCase());
            }
        } else if (tableSource instanceof SqlJoinedTableSource) {
            // Joins recurse on both sides, so a chain such as a JOIN b JOIN c comes out
            // left-nested without parentheses. ON is added only when the join has a condition,
            // which keeps a comma join bare.
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;

            formatTableSource(joinedTable.left);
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
            // A derived table is wrapped in parentheses and followed by its lowercased alias when
            // one is set, with the subquery formatted by the inherited formatSelectBase.
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            this.buffer.append("(");
            formatSelectBase(subQueryTableSource.subQuery);
            this.buffer.append(")");
            if (tableSource.alias != null) {
                this.buffer.append(" ");
                this.buffer.append(tableSource.alias.toLowerCase());
            }
        } else {
            throw new FormaterException("TODO");
        }

    }

    /**
     * Rejects PRIOR references, in line with formatSelect refusing hierarchical query clauses.
     */
    @Override
    protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr) throws FormaterException {
        throw new FormaterException("Not Support. PriorIdentifierExpr");
    }

    /**
     * Writes CREATE [UNIQUE] INDEX name ON table (expr, ...); the index and table names are
     * written as given, and each item's expression goes through formatExpr.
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
        for (Iterator iterator = stmt.itemList.iterator(); iterator.hasNext();) {
            if (flag) {
                this.buffer.append(", ");
            }
            SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();

            formatExpr(orderByIterm.expr);

            if (orderByIterm.mode == 0) {
            }

            flag = true;
        }

        this.buffer.append(")");
    }

    /**
     * Plain string literals keep their case; only the Equality branch of formatBinaryOpExpr asks
     * for lowercase.
     */
    @Override
    protected void formatChar(SqlCharExpr expr) {
        formatChar(expr, false);
    }

    /**
     * Quotes a string literal and swaps in single letters for the four constraint-type tokens:
     * Token.KSQL_CT_P becomes P, KSQL_CT_F becomes R, KSQL_CT_U becomes U and KSQL_CT_C becomes C.
     * The token test ignores case and runs after the optional lowercasing, so both paths map the
     * same way.
     */
    private void formatChar(SqlCharExpr expr, boolean toLower) {
        String text;
        if (toLower) {
            text = expr.text.toLowerCase();
        } else {
            text = expr.text;
        }

        if (text.equalsIgnoreCase(Token.KSQL_CT_P.value)) {
            text = "P";
        } else if (text.equalsIgnoreCase(Token.KSQL_CT_F.value)) {
            text = "R";
        } else if (text.equalsIgnoreCase(Token.KSQL_CT_U.value)) {
            text = "U";
        } else if (text.equalsIgnoreCase(Token.KSQL_CT_C.value)) {
            text = "C";
        }

        this.buffer.append("'");
        this.buffer.append(text);
        this.buffer.append("'");
    }

    /**
     * Writes an identifier after renaming catalog-column tokens to the column names of the catalog
     * sources; the KSQL_SEQ placeholder becomes the serial keyword through formatIdentity, and any
     * other unquoted name is written with its case preserved.
     */
    @Override
    protected void formatIdentifierExpr(SqlExpr expr) {
        // 先处理字段名，系统表字段名映射。
        String ident = ((SqlIdentifierExpr) expr).value;
        // Catalog-column tokens are renamed to the column names used by the information_schema
        // views and the KSQL_INDEXES table that formatTableSource and FormatDeleteUsing produce.
        if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
            ident = "column_name";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
            ident = "table_name";
        } else if (ident.equalsIgnoreCase(Token.INDNAME.value)) {
            ident = "index_name";
        } else if (ident.equalsIgnoreCase(Token.TABNAME.value)) {
            ident = "table_name";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
            ident = "constraint_name";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
            ident = "table_name";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
            // data_default and nullable match the column aliases DATA_DEFAULT and NULLABLE in the
            // KSQL_USERCOLUMNS subquery of FormatDeleteUsing, and nullable also matches the alias
            // in formatShowColumnsStmt.
            ident = "data_default";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
            ident = "nullable";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
            ident = "constraint_type";
        }

        // The quote test looks at the name after renaming, so a renamed token never reaches it; a
        // quoted "Order" is written as "order".
        if (!ident.isEmpty() && ident.startsWith("\"")) {
            // 识别被加双引号的保留字，转小写输出。
            this.buffer.append(ident.toLowerCase());
        } else if (ident.equalsIgnoreCase("KSQL_SEQ")) {
            formatIdentity(expr);
        } else {
            this.buffer.append(ident);
        }
    }

    /**
     * Writes INSERT INTO table [(columns)] followed by either a VALUES list or a SELECT, with the
     * table name passed through the inherited formatTableName. Column entries may be identifiers
     * or plain strings, written as given; any other type throws with the entry in the message.
     */
    @Override
    public void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
        SqlInsert insert;
        boolean flag;

        this.buffer.append("INSERT INTO ");

        insert = stmt.insert;

        String tableName = formatTableName(insert.tableName);
        this.buffer.append(tableName);

        if (insert.columnList.isEmpty() == false) {
            this.buffer.append(" (");

            flag = false;
            boolean hasRowNum = false;
            for (Iterator iterator = insert.columnList.iterator(); iterator.hasNext();) {
                Object colItem = iterator.next();
                if (colItem instanceof SqlIdentifierExpr) {
                    SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
                    // A KSQL_SEQ identifier is left out of the column list; hasRowNum marks it for
                    // the current entry only and is reset after each one.
                    if (identExpr.value.equalsIgnoreCase("KSQL_SEQ")) {
                        hasRowNum = true;
                    }

                    if (hasRowNum != true) {
                        if (flag) {
                            this.buffer.append(", ");
                        }

                        this.buffer.append(identExpr.value);
                    }
                } else if (colItem instanceof String) {
                    if (flag) {
                        this.buffer.append(", ");
                    }

                    this.buffer.append((String) colItem);
                } else {
                    throw new FormaterException("unexpect expression: '" + colItem + "'");
                }

                // flag turns true once a column has been written and keeps its old value for a
                // skipped KSQL_SEQ entry, so columns id, KSQL_SEQ, name give (id, name) with no
                // stray comma.
                flag = (hasRowNum != true) ? true : flag;
                hasRowNum = false;
            }

            this.buffer.append(")");
        }

        // A non-empty value list gives VALUES (v1, v2, ...); when it is empty the rows come from
        // the subquery instead, written after a single space as INSERT INTO t (a, b) SELECT ...
        if (insert.valueList.size() != 0) // insert into xxx values ()
        {
            this.buffer.append(" VALUES (");

            flag = false;
            for (Iterator iterator = insert.valueList.iterator(); iterator.hasNext();) {
                if (flag) {
                    this.buffer.append(", ");
                }

                SqlExpr valueExpr = (SqlExpr) iterator.next();
                formatExpr(valueExpr);
                flag = true;
            }

            this.buffer.append(")");
        } else // insert into xxx select xxx
        {
            this.buffer.append(" ");
            formatSelectBase(stmt.insert.subQuery);
        }
    }

    /**
     * Writes UPDATE table [alias] SET ... with lowercased names. Plain items become col = expr. A
     * subquery item for one column becomes col = (subquery); one for several columns is unpacked
     * into col = expr pairs, its FROM source moves into the UPDATE's FROM, and its condition joins
     * the WHERE with AND. An UPDATE with its own table source throws after SET has been written.
     */
    @Override
    protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
        boolean flag;

        SqlUpdate update = stmt.update;
        this.buffer.append("UPDATE ");

        this.buffer.append(update.updateTable.name.toLowerCase());

        if (update.updateTable.alias != null) {
            this.buffer.append(" ");
            this.buffer.append(update.updateTable.alias.toLowerCase());
        }

        this.buffer.append(" SET ");

        Iterator iterator = update.updateList.iterator();
        // subqueryUpdateItemList keeps the multi-column subquery items in order so the FROM loop
        // and the WHERE loop below can walk them again.
        List subqueryUpdateItemList = new ArrayList();
        int count = 0;
        for (flag = false; iterator.hasNext();) {
            AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator.next();
            if (flag) {
                this.buffer.append(", ");
            }

            if (abstract_item instanceof SqlUpdateItem) {
                SqlUpdateItem item = (SqlUpdateItem) abstract_item;

                this.buffer.append(item.name.toLowerCase());
                this.buffer.append(" = ");
                formatExpr(item.expr);

            } else if (abstract_item instanceof SubQueryUpdateItem) {
                SubQueryUpdateItem queryItem = (SubQueryUpdateItem) abstract_item;

                if (queryItem.columnList.size() == 1) {
                    String column = (String) queryItem.columnList.get(0);
                    this.buffer.append(column.toLowerCase());
                    this.buffer.append(" = (");
                    formatSelectBase(queryItem.subQuery);
                    this.buffer.append(")");
                } else {
                    // Column i takes expression i of the subquery's select list, so SET (a, b) =
                    // (SELECT x.p, x.q FROM s x WHERE ...) becomes a = x.p, b = x.q. The select
                    // list needs at least as many items as there are columns, and only SqlSelect
                    // subqueries are accepted.
                    subqueryUpdateItemList.add(abstract_item);

                    for (int i = 0; i < queryItem.columnList.size(); i++) {
                        String column = (String) queryItem.columnList.get(i);
                        if (i != 0) {
                            this.buffer.append(", ");
                        }

                        this.buffer.append(column.toLowerCase());
                        this.buffer.append(" = ");

                        if (!(queryItem.subQuery instanceof SqlSelect)) {
                            throw new FormaterException("TODO");
                        }

                        SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;
                        SqlSelectItem subSelectItem = (SqlSelectItem) subQuerySelect.selectList.get(i);
                        if (subQuerySelect != null && subQuerySelect.tableSource != null
                                && subQuerySelect.tableSource.alias != null
                                && !subQuerySelect.tableSource.alias.trim().equals("")) {
                            // When the subquery's source has a non-blank alias, that alias is
                            // attached to the select expression as the ext attribute
                            // tableSourceAlias before formatting, changing the expression object
                            // in place.
                            subSelectItem.expr.addExtAttr("tableSourceAlias", subQuerySelect.tableSource.alias);
                        }

                        formatExpr(subSelectItem.expr, false);

                        count++;
                        flag = true;
                    }
                }
            } else {
                throw new FormaterException("not support");
            }

            flag = true;
        }

        if (update.tableSource != null) {
            throw new FormaterException("not support");
        }

        // litertalMap maps lowercased alias.column names to string literals. For each multi-column
        // subquery whose source is itself a subquery, every inner select item that has an alias
        // and a string-literal expression is recorded; with an inner SELECT 'A' AS kind aliased x,
        // the key x.kind maps to the literal 'A'.
        Map litertalMap = new HashMap();
        for (int i = 0; i < subqueryUpdateItemList.size(); i++) {
            if (i == 0) {
                this.buffer.append(" FROM ");
            } else {
                this.buffer.append(", ");
            }

            SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);

            if (!(queryItem.subQuery instanceof SqlSelect)) {
                throw new FormaterException("TODO");
            }

            SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;
            // The subquery's own table source becomes an item of the UPDATE's FROM list, separated
            // by ', ' when there are several.
            formatTableSource(subQuerySelect.tableSource);

            if (subQuerySelect.tableSource instanceof SqlSubQueryTableSource) {
                String tabSrcAlias = subQuerySelect.tableSource.alias;
                SqlSelectBase subTabSourceQuery = ((SqlSubQueryTableSource) subQuerySelect.tableSource).subQuery;
                if (subTabSourceQuery instanceof SqlSelect) {
                    List selectList = ((SqlSelect) subTabSourceQuery).selectList;
                    for (int j = 0; j < selectList.size(); j++) {
                        SqlSelectItem selectItem = (SqlSelectItem) selectList.get(j);
                        if (selectItem.alias != null && selectItem.alias.length() != 0
                                && selectItem.expr instanceof SqlCharExpr) {
                            String literalName = tabSrcAlias.toLowerCase() + "." + selectItem.alias.toLowerCase();
                            litertalMap.put(literalName, selectItem.expr);
                        }
                    }
                }
            }

            // replaceLiteral rewrites the subquery condition in place before the WHERE loop below
            // formats it, so x.kind = t.kind comes out as 'A' = t.kind. The map is built up across
            // all subquery items, so a key recorded for one item also applies to later items using
            // the same alias.
            if (subQuerySelect.condition != null) {
                subQuerySelect.condition = replaceLiteral(subQuerySelect.condition, litertalMap);
            }
        }

        // The UPDATE's own condition opens the WHERE; each subquery condition is then added with
        // AND, or opens the WHERE itself when the update has no condition, giving for example
        // WHERE t.id > 0 AND x.k = t.k.
        flag = false;

        if (update.condition != null) {
            this.buffer.append(" WHERE ");
            formatExpr(update.condition);
            flag = true;
        }

        for (int i = 0; i < subqueryUpdateItemList.size(); i++) {
            SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);

            if (!(queryItem.subQuery instanceof SqlSelect)) {
                throw new FormaterException("TODO");
            }

            SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;

            if (subQuerySelect.condition != null) {
                if (flag) {
                    this.buffer.append(" AND ");
                } else {
                    this.buffer.append(" WHERE ");
                }
                formatExpr(subQuerySelect.condition);
                flag = true;
            }
        }
    }

    /**
     * Replaces alias.column references with recorded literals, but only through chains of binary
     * expressions; any other expression type, such as a function call, is returned unchanged and
     * its contents are not searched.
     */
    private SqlExpr replaceLiteral(SqlExpr expr, Map literalMap) {
        if (expr instanceof SqlBinaryOpExpr) {
            expr = replaceLiteral((SqlBinaryOpExpr) expr, literalMap);
        }

        return expr;
    }

    /**
     * A Dot expression whose sides are both plain identifiers is looked up by its lowercased name
     * and replaced by the mapped literal when found, otherwise kept. Every other binary expression
     * has both operands rewritten recursively and assigned back, so the tree is changed in place
     * and the same root is returned.
     */
    private SqlExpr replaceLiteral(SqlBinaryOpExpr expr, Map literalMap) {
        // alias.column 引用被替换为子查询里对应的字符常量
        if ((expr.left instanceof SqlIdentifierExpr) && (expr.right instanceof SqlIdentifierExpr)
                && (expr.operator == SqlBinaryOperator.Dot)) {
            SqlIdentifierExpr leftIdentExpr = (SqlIdentifierExpr) expr.left;
            SqlIdentifierExpr rightIdentExpr = (SqlIdentifierExpr) expr.right;
            String name = leftIdentExpr.value.toLowerCase() + "." + rightIdentExpr.value.toLowerCase();
            SqlExpr literalExpr = (SqlExpr) literalMap.get(name);
            if (literalExpr != null) {
                return literalExpr;
            }
        } else {
            expr.left = replaceLiteral(expr.left, literalMap);
            expr.right = replaceLiteral(expr.right, literalMap);
        }

        return expr;
    }

    /**
     * Writes a DELETE in one of three shapes. With a target name and a table source: DELETE FROM t
     * using source WHERE cond, the name written as given. With only a target name: DELETE FROM t
     * WHERE cond, the name passed through formatTableName. With no target name, the table source
     * itself supplies the target through FormatDeleteUsing.
     */
    @Override
    protected void formatDeleteStmt(SqlDeleteStmt stmt) throws FormaterException {
        SqlDelete delete = stmt.delete;
        this.buffer.append("DELETE ");

        if (delete.tableName != null && delete.tableName.length() > 0) {
            // With a named target table and a table source, the source follows "using", and the
            // delete condition follows WHERE.
            if (delete.tableSource != null) {
                this.buffer.append(" FROM ");
                this.buffer.append(delete.tableName);

                this.buffer.append(" using ");

                formatTableSource(delete.tableSource);

                if (delete.condition != null) {
                    this.buffer.append(" WHERE ");
                    formatExpr(delete.condition);
                }
            } else {
                this.buffer.append("FROM ");
                this.buffer.append(formatTableName(delete.tableName));

                if (delete.condition != null) {
                    this.buffer.append(" WHERE ");
                    formatExpr(delete.condition);
                }
            }
        } else {
            this.buffer.append("FROM ");

            if (delete.tableSource != null) {
                if (delete.tableSource.getClass() == SqlJoinedTableSource.class) {
                    // For an inner join, FormatDeleteUsing writes left using right where
                    // joinCondition, so the delete condition is appended with AND, as in DELETE
                    // FROM a using b where a.id = b.id AND a.x = 1; for a single source the
                    // condition opens the WHERE instead.
                    FormatDeleteUsing(delete.tableSource);

                    if (delete.condition != null) {
                        this.buffer.append(" AND ");
                        formatExpr(delete.condition);
                    }
                } else {
                    FormatDeleteUsing(delete.tableSource);

                    if (delete.condition != null) {
                        this.buffer.append(" WHERE ");
                        formatExpr(delete.condition);
                    }
                }
            }
        }
    }

    @Override
    protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
        // TODO
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
        // TODO
        throw new FormaterException("TODO");
    }

    /**
     * Wraps the IF in an anonymous DO block, since IF is a PL/pgSQL statement rather than plain
     * SQL in PostgreSQL. Each branch statement is formatted by the inherited formatStmt and ended
     * with a semicolon and newline, and ELSE appears only when the false list is non-empty.
     */
    @Override
    protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
        this.buffer.append("DO $do$ BEGIN ");

        /*
         * DO $do$ BEGIN IF some condition THEN RAISE NOTICE '1'; ELSE RAISE NOTICE '2'; END IF; END $do$;
         *
         */

        this.buffer.append("IF ");

        formatExpr(stmt.condition);

        this.buffer.append(" THEN\n");

        for (int i = 0; i < stmt.trueStmtList.size(); ++i) {
            SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);

            formatStmt(itemStmt);
            this.buffer.append(";\n");
        }

        if (stmt.falseStmtList != null && stmt.falseStmtList.size() > 0) {
            this.buffer.append("ELSE\n");

            for (int i = 0; i < stmt.falseStmtList.size(); ++i) {
                SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);

                formatStmt(itemStmt);
                this.buffer.append(";\n");
            }
        }

        // The output carries its own terminating semicolon after END $do$; $do$ is the
        // dollar-quote tag around the block body, so the body may contain single quotes without
        // escaping.
        this.buffer.append("END IF; END $do$;");
    }

    @Override
    protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {

        throw new FormaterException("TODO");
    }

    @Override
    protected void formatDeallocateStmt(SqlDeallocateStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
        // TODO
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    /**
     * Writes ', ' before every constraint, so the list has to follow at least one item already in
     * the buffer, as the column list does in formatCreateTableStmt.
     */
    protected final void formatTableConstraintList(Collection constraintList) throws FormaterException {
        for (Iterator constraintIterator = constraintList.iterator(); constraintIterator.hasNext();) {
            SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator.next();
            this.buffer.append(", ");
            formatTableConstraint(constraint);
        }
    }

    /**
     * Writes one table constraint: an optional CONSTRAINT name, then PRIMARY KEY, UNIQUE, FOREIGN
     * KEY ... REFERENCES or CHECK according to the constraint's class. Without a name the output
     * starts with a space, as in ' PRIMARY KEY (id)'. Column names arrive as strings and are
     * written unchanged; unhandled constraint classes throw.
     */
    protected void formatTableConstraint(SqlTableConstraint constraint) throws FormaterException {
        validConstraintName(constraint.name);

        if (constraint.name != null && constraint.name.length() != 0) {
            this.buffer.append("CONSTRAINT ");
            this.buffer.append(constraint.name);
        }

        if (constraint instanceof SqlTablePrimaryKey) {
            SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;
            // The clustered flag has no effect on PostgreSQL output; both branches write the same
            // text.
            if (primaryKey.clustered) {
                this.buffer.append(" PRIMARY KEY (");
            } else {
                this.buffer.append(" PRIMARY KEY (");
            }

            boolean flag = false;
            for (Iterator iterator = primaryKey.columnList.iterator(); iterator.hasNext();) {
                if (flag) {
                    this.buffer.append(", ");
                }

                String columnName = (String) iterator.next();
                this.buffer.append(columnName);

                flag = true;
            }
            this.buffer.append(")");
        } else if (constraint instanceof SqlTableUnique) {
            SqlTableUnique unique = (SqlTableUnique) constraint;
            if (unique.clustered) {
                this.buffer.append(" UNIQUE (");
            } else {
                this.buffer.append(" UNIQUE (");
            }

            boolean flag = false;
            for (Iterator iterator = unique.columnList.iterator(); iterator.hasNext();) {
                if (flag) {
                    this.buffer.append(", ");
                }

                String columnName = (String) iterator.next();
                this.buffer.append(columnName);

                flag = true;
            }
            this.buffer.append(")");
        } else if (constraint instanceof SqlTableUnique) {
            SqlTableUnique unique = (SqlTableUnique) constraint;

            this.buffer.append(" UNIQUE (");

            boolean flag = false;
            for (Iterator iterator = unique.columnList.iterator(); iterator.hasNext();) {
                if (flag) {
                    this.buffer.append(", ");
                }

                String columnName = (String) iterator.next();
                this.buffer.append(columnName);

                flag = true;
            }
            this.buffer.append(")");
        } else if (constraint instanceof SqlTableForeignKey) {
            // A foreign key is written as FOREIGN KEY (c1, c2) REFERENCES rt (r1, r2); PostgreSQL
            // pairs the two column lists by position, so their order must correspond.
            SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;

            this.buffer.append(" FOREIGN KEY (");

            boolean flag = false;
            for (Iterator iterator = foreignKey.columnList.iterator(); iterator.hasNext();) {
                if (flag) {
                    this.buffer.append(", ");
                }

                String columnName = (String) iterator.next();
                this.buffer.append(columnName);

                flag = true;
            }
            this.buffer.append(")");

            this.buffer.append(" REFERENCES ");

            this.buffer.append(foreignKey.refTableName);

            this.buffer.append(" (");
            flag = false;
            for (Iterator iterator = foreignKey.refColumnList.iterator(); iterator.hasNext();) {
                if (flag) {
                    this.buffer.append(", ");
                }
                String refColumnName = (String) iterator.next();
                this.buffer.append(refColumnName);

                flag = true;
            }
            this.buffer.append(")");

        } else if (constraint instanceof SqlTableCheck) {
            // The check expression is formatted with the false flag, so it gets no parentheses
            // beyond the ones CHECK ( ) supplies.
            SqlTableCheck check = (SqlTableCheck) constraint;

            this.buffer.append(" CHECK (");
            formatExpr(check.expr, false);
            this.buffer.append(")");

        } else {
            throw new FormaterException("TODO");
        }
    }

    /**
     * Writes the Serial keyword with a space on each side; formatIdentifierExpr calls it for the
     * KSQL_SEQ placeholder.
     */
    @Override
    protected void formatIdentity(SqlExpr stmt) {
        this.buffer.append(" Serial ");
    }

    /**
     * Adds NOT NULL for an altered column as a second statement, because PostgreSQL's ALTER COLUMN
     * ... TYPE clause has no NOT NULL. Only allowNull FALSE appends ;ALTER TABLE t ALTER COLUMN c
     * set NOT NULL right after the type clause; TRUE or null add nothing.
     */
    protected void formatColumnDefForAlterColumnNotNull(SqlAlterTableStmt stmt, SqlColumnDef column)
            throws FormaterException {
        if (column.allowNull == null || column.allowNull != Boolean.TRUE) {
            if (column.allowNull != null && column.allowNull == Boolean.FALSE) {
                buffer.append(";ALTER TABLE ").append(stmt.tableName.toLowerCase()).append(" ALTER COLUMN ");
                this.buffer.append(column.name.toLowerCase());
                this.buffer.append(" set NOT NULL");
            }
        }
    }

    /**
     * Applies the same name checks and clause order as formatColumnDef but for ALTER COLUMN: the
     * type follows the keyword type, giving c type INTEGER, and nullability is left to
     * formatColumnDefForAlterColumnNotNull.
     */
    protected void formatColumnDefForAlterColumn(SqlColumnDef column) throws FormaterException {
        if (column.name == null) {
            throw new FormaterException("column name is null");
        }

        if (max_length_of_column_name != -1 && column.name != null
                && column.name.length() > max_length_of_column_name) {
            throw new FormaterException("column name greate than " + max_length_of_column_name + ", column name is '"
                    + column.name + "'");
        }

        this.buffer.append(column.name.toLowerCase());
        this.buffer.append(" type ");
        addColumnDataType(column);

        if (column.defaultValueExpr != null) {
            this.buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }
        if (column.containtName != null && column.containtName.length() != 0) {
            validConstraintName(column.containtName);
            this.buffer.append(" CONSTRAINT ");
            this.buffer.append(column.containtName);
        }
        if (column.isPrimaryKey) {
            this.buffer.append(" PRIMARY KEY");
        }
        if (column.isUnique) {
            this.buffer.append(" UNIQUE");
        }

        if (column.checkExpr != null) {
            this.buffer.append(" CHECK (");
            formatExpr(column.checkExpr);
            this.buffer.append(")");
        }
    }

    /**
     * Maps a type name, case-insensitively, to PostgreSQL type text, folding synonyms such as
     * INT8, VARCHAR2 or NVARCHAR2 into one spelling. Sized types append column.length, precision
     * or scale as stored; the time and timestamp types treat precision -1 as no fractional-seconds
     * precision. An unknown name throws with the column name and type in the message.
     */
    private void addColumnDataType(SqlColumnDef column) throws FormaterException {
        if (column.dataType.equalsIgnoreCase("BIGINT") || column.dataType.equalsIgnoreCase("INT8")) {
            this.buffer.append("BIGINT");
        } else if (column.dataType.equalsIgnoreCase("BIGSERIAL") || column.dataType.equalsIgnoreCase("SERIAL8")) {
            this.buffer.append("BIGSERIAL");
        } else if (column.dataType.equalsIgnoreCase("BIT")) {
            // BIT, BIT VARYING, CHARACTER, CHARACTER VARYING, NCHAR, NVARCHAR and VARBINARY all
            // take column.length, so VARCHAR with length 50 becomes CHARACTER VARYING (50).
            this.buffer.append("BIT (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("BIT VARYING") || column.dataType.equalsIgnoreCase("VARBIT")) {
            this.buffer.append("BIT VARYING (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("BOOLEAN") || column.dataType.equalsIgnoreCase("BOOL")) {
            this.buffer.append("BOOLEAN");
        } else if (column.dataType.equalsIgnoreCase("BOX")) {
            this.buffer.append("BOX");
        } else if (column.dataType.equalsIgnoreCase("BYTEA")) {
            this.buffer.append("BYTEA");
        } else if (column.dataType.equalsIgnoreCase("CHARACTER") || column.dataType.equalsIgnoreCase("CHAR")) {
            this.buffer.append("CHARACTER (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("CHARACTER VARYING") || column.dataType.equalsIgnoreCase("VARCHAR")
                || column.dataType.equalsIgnoreCase("VARCHAR2")) {
            this.buffer.append("CHARACTER VARYING (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("CIDR")) {
            this.buffer.append("CIDR");
        } else if (column.dataType.equalsIgnoreCase("CIRCLE")) {
            this.buffer.append("CIRCLE");
        } else if (column.dataType.equalsIgnoreCase("DATE")) {
            this.buffer.append("DATE");
        } else if (column.dataType.equalsIgnoreCase("DOUBLE PRECISION")) {
            this.buffer.append("DOUBLE PRECISION");
        } else if (column.dataType.equalsIgnoreCase("INET")) {
            this.buffer.append("INET");
        } else if (column.dataType.equalsIgnoreCase("INTEGER") || column.dataType.equalsIgnoreCase("INT")
                || column.dataType.equalsIgnoreCase("INT4")) {
            // 自增整数列映射为 SERIAL
            if (column.autoIncrement == true)
            {
                // An INTEGER column marked autoIncrement becomes SERIAL, which PostgreSQL backs
                // with a sequence-supplied default.
                this.buffer.append("SERIAL");
            } else {
                this.buffer.append("INTEGER");
            }
        } else if (column.dataType.equalsIgnoreCase("INTERVAL")) {
            this.buffer.append("INTERVAL (");
            this.buffer.append(column.precision);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("LINE")) {
            this.buffer.append("LINE");
        } else if (column.dataType.equalsIgnoreCase("LSEG")) {
            this.buffer.append("LSEG");
        } else if (column.dataType.equalsIgnoreCase("MACADDR")) {
            this.buffer.append("MACADDR");
        } else if (column.dataType.equalsIgnoreCase("MONEY")) {
            this.buffer.append("MONEY");
        } else if (column.dataType.equalsIgnoreCase("NUMERIC")) {
            // NUMERIC and DECIMAL both become NUMERIC (precision, scale); precision 18 and scale 2
            // give NUMERIC (18, 2).
            this.buffer.append("NUMERIC (");
            this.buffer.append(column.precision);
            this.buffer.append(", ");
            this.buffer.append(column.scale);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("PATH")) {
            this.buffer.append("PATH");
        } else if (column.dataType.equalsIgnoreCase("POINT")) {
            this.buffer.append("POINT");
        } else if (column.dataType.equalsIgnoreCase("POLYGON")) {
            this.buffer.append("POLYGON");
        } else if (column.dataType.equalsIgnoreCase("REAL") || column.dataType.equalsIgnoreCase("FLOAT4")) {
            this.buffer.append("REAL");
        } else if (column.dataType.equalsIgnoreCase("SMALLINT") || column.dataType.equalsIgnoreCase("INT2")) {
            this.buffer.append("SMALLINT");
        } else if (column.dataType.equalsIgnoreCase("SERIAL") || column.dataType.equalsIgnoreCase("SERIAL4")) {
            this.buffer.append("SERIAL");
        } else if (column.dataType.equalsIgnoreCase("TEXT") || column.dataType.equalsIgnoreCase("TEXT")) {
            this.buffer.append("TEXT");
        } else if (column.dataType.equalsIgnoreCase("TIME")
                || column.dataType.equalsIgnoreCase("TIME WITHOUT TIME ZONE")) {
            // Precision -1 gives TIME WITHOUT TIME ZONE and any other value goes in parentheses,
            // so precision 3 gives TIME (3) WITHOUT TIME ZONE; the other three time and timestamp
            // branches follow the same rule.
            if (column.precision == -1) {
                this.buffer.append("TIME WITHOUT TIME ZONE");
            } else {
                this.buffer.append("TIME (");
                this.buffer.append(column.precision);
                this.buffer.append(") WITHOUT TIME ZONE");
            }
        } else if (column.dataType.equalsIgnoreCase("TIMETZ")
                || column.dataType.equalsIgnoreCase("TIME WITH TIME ZONE")) {
            if (column.precision == -1) {
                this.buffer.append("TIME WITH TIME ZONE");
            } else {
                this.buffer.append("TIME (");
                this.buffer.append(column.precision);
                this.buffer.append(") WITH TIME ZONE");
            }
        } else if (column.dataType.equalsIgnoreCase("TIMESTAMP")
                || column.dataType.equalsIgnoreCase("TIMESTAMP WITHOUT TIME ZONE")) {
            if (column.precision == -1) {
                this.buffer.append("TIMESTAMP WITHOUT TIME ZONE");
            } else {
                this.buffer.append("TIMESTAMP (");
                this.buffer.append(column.precision);
                this.buffer.append(") WITHOUT TIME ZONE");
            }
        } else if (column.dataType.equalsIgnoreCase("TIMESTAMPZ")
                || column.dataType.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")) {
            if (column.precision == -1) {
                this.buffer.append("TIMESTAMP WITH TIME ZONE");
            } else {
                this.buffer.append("TIMESTAMP (");
                this.buffer.append(column.precision);
                this.buffer.append(") WITH TIME ZONE");
            }
        } else if (column.dataType.equalsIgnoreCase("BLOB")) {
            // Names from other dialects map to PostgreSQL equivalents: BLOB to BYTEA, CLOB and
            // NCLOB to TEXT, DATETIME to a timestamp without time zone and with no precision.
            this.buffer.append("BYTEA");
        } else if (column.dataType.equalsIgnoreCase("CLOB")) {
            this.buffer.append("TEXT");
        } else if (column.dataType.equalsIgnoreCase("DATETIME")) {
            this.buffer.append("TIMESTAMP WITHOUT TIME ZONE");
        } else if (column.dataType.equalsIgnoreCase("DECIMAL")) {
            this.buffer.append("NUMERIC (");
            this.buffer.append(column.precision);
            this.buffer.append(", ");
            this.buffer.append(column.scale);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NCHAR")) {
            this.buffer.append("CHARACTER (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NCLOB")) {
            this.buffer.append("TEXT");
        } else if ((column.dataType.equalsIgnoreCase("NVARCHAR")) || (column.dataType.equalsIgnoreCase("NVARCHAR2"))) {
            this.buffer.append("VARCHAR (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
            this.buffer.append("BIT VARYING (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("XMLTYPE") || column.dataType.equalsIgnoreCase("XML")) {
            this.buffer.append("xml");
        } else {
            throw new FormaterException(
                    "not support datatype, column name is '" + column.name + "' datatype is '" + column.dataType + "'");
        }
    }

    /**
     * Writes the literal side of a nullability comparison in the form information_schema.columns
     * uses: Y becomes 'YES' and N becomes 'NO', case-insensitively. The right operand is cast to
     * SqlCharExpr, and any other text throws NotSupportedException rather than FormaterException.
     */
    protected void formatValueKSQL_COL_NULLABLE(SqlBinaryOpExpr expr) {
        SqlCharExpr charExpr = (SqlCharExpr) expr.right;
        if (charExpr.text.equalsIgnoreCase("Y")) {
            this.buffer.append("'YES'");
        } else if (charExpr.text.equalsIgnoreCase("N")) {
            this.buffer.append("'NO'");
        } else {
            throw new NotSupportedException("unexpected expression: " + expr.toString());
        }
    }

    /**
     * Formats the FROM part of a DELETE that has no separate target name. Catalog tokens become
     * subqueries over information_schema or the pg_catalog index query, each with a default alias;
     * an inner join becomes left using right where joinCondition; a subquery source is
     * parenthesized. Classes are matched exactly with getClass, so a subclass of these source
     * types reaches the final throw.
     */
    private void FormatDeleteUsing(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource == null) {
            return;
        }

        if (tableSource.getClass() == SqlTableSource.class) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            // sAlias holds the default alias for a catalog subquery and stays empty for an
            // ordinary table; it is written only when the source has no alias of its own, so a
            // given alias always takes its place.
            String sAlias = "";
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                // The tables subquery adds table_xtype, 'U' for a base table and 'V' for every
                // other table type, such as a view.
                this.buffer.append(
                        "(select table_name, case when table_type = 'BASE TABLE' then 'U' else 'V' end table_xtype from information_schema.tables)");
                sAlias = " AS KSQL_USERTABLES";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                // The columns subquery renames to the names formatIdentifierExpr produces:
                // ordinal_position as column_id, IS_NULLABLE as NULLABLE and COLUMN_DEFAULT as
                // DATA_DEFAULT, with data_length fixed at 0.
                this.buffer.append(
                        "(SELECT table_name, column_name, ordinal_position AS column_id, data_type, 0 data_length, NUMERIC_PRECISION DATA_PRECISION, NUMERIC_SCALE DATA_SCALE, IS_NULLABLE AS NULLABLE, COLUMN_DEFAULT AS DATA_DEFAULT FROM information_schema.columns)");
                sAlias = " AS KSQL_USERCOLUMNS";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                this.buffer.append(KSQL_INDEXES);
                sAlias = " AS KSQL_INDEXES";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                // Constraint rows expose table_name, CONSTRAINT_NAME and CONSTRAINT_TYPE, plus a
                // COLUMN_ID column that is always NULL.
                this.buffer.append(
                        "(SELECT table_name, CONSTRAINT_NAME, CONSTRAINT_TYPE, NULL AS COLUMN_ID FROM information_schema.table_constraints)");
                sAlias = " AS KSQL_CONSTRAINTS";
            } else {
                String name = simpleTableSource.name.toLowerCase();
                this.buffer.append(name);
            }
            if ((simpleTableSource.alias != null) && (simpleTableSource.alias.length() != 0)) {
                this.buffer.append(" ");
                this.buffer.append(simpleTableSource.alias.toLowerCase());
            } else {
                this.buffer.append(sAlias);
            }
        } else if (tableSource.getClass() == SqlJoinedTableSource.class) {
            // Only an inner join is accepted, and both sides go through formatTableSource, so
            // catalog tokens there map to the plain views rather than the subqueries above. DELETE
            // FROM a INNER JOIN b ON a.id = b.id becomes DELETE FROM a using b where a.id = b.id;
            // other join types throw.
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;

            formatTableSource(joinedTable.left);
            switch (joinedTable.joinType) {
            case SqlJoinedTableSource.INNER_JOIN:
                this.buffer.append(" using ");
                formatTableSource(joinedTable.right);
                if (joinedTable.condition != null) {
                    this.buffer.append(" where ");
                    formatExpr(joinedTable.condition);
                }
                break;
            default:
                throw new FormaterException("error");
            }
        } else if (tableSource.getClass() == SqlSubQueryTableSource.class) {
            // A subquery source is parenthesized and followed by its lowercased alias when one is
            // set, the same as in formatTableSource.
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            this.buffer.append("(");
            formatSelectBase(subQueryTableSource.subQuery);
            this.buffer.append(")");
            if (tableSource.alias != null) {
                this.buffer.append(" ");
                this.buffer.append(tableSource.alias.toLowerCase());
            }
        } else {
            throw new FormaterException("TODO");
        }
    }
}
