/*
 * Turns the tokens that a Lexer supplies into the kd.bos.ksql dom tree of statements, table
 * definitions, queries and expressions. parseStmtList picks a method from each statement's leading
 * keyword, and those methods call parseSelectBase for queries and parseExpr for expressions. All
 * methods share the current token. Each one starts on the first token of its construct and leaves
 * token on the first token after it, so the next method can test it at once. One token of
 * lookahead, filled by peek and drained by nextToken, lets a branch look one token further without
 * consuming it. Names in table, column, index and constraint definitions are checked against
 * MAX_NAME_LENGTH only after setThrowExWhenNameTooLong(true).
 */
package kd.bos.ksql.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlAlterTableItem;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlSelectInto;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSelectLimit;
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
import kd.bos.ksql.dom.expr.SqlOverExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlVarRefExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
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
import kd.bos.ksql.exception.ParserException;

/**
 * Recursive-descent parser of KSQL statements into the dom tree.
 */
public class SqlParser {
    /**
     * The longest table, column, index or constraint name every supported database accepts.
     */
    public static final int MAX_NAME_LENGTH = 30;

    /**
     * Tokens are read from the lexer only through nextToken and peek, so a token held in lookahead
     * is never skipped or read twice.
     */
    private final Lexer lexer;
    /**
     * The token under examination: every accept, match and type test in the parse methods looks at
     * this field.
     */
    private Token token;
    /**
     * One token read past token by peek, or null when nothing is buffered; nextToken takes it
     * before asking the lexer for more.
     */
    private Token lookahead;
    /**
     * Starts false, so checkNameLength does nothing until setThrowExWhenNameTooLong(true) is
     * called.
     */
    private boolean throwExWhenNameTooLong;

    public SqlParser(Lexer lexer) throws ParserException {
        // The first token is read here, so the parse methods can test token before any of them has
        // called nextToken.
        this.lexer = lexer;
        this.token = lexer.next();
    }

    public void setThrowExWhenNameTooLong(boolean value) {
        // Affects only names parsed after this call; names already parsed are not checked again.
        this.throwExWhenNameTooLong = value;
    }

    /**
     * Statements separated by semicolons, up to the end of the text.
     */
    public Collection parseStmtList() throws ParserException {
        // Stray semicolons are skipped, so ";;SELECT 1;;" gives one statement, and text holding
        // only semicolons gives an empty list. A leading DECLARE opens a block that is not ended
        // by END, so that block takes every statement up to the end of the text, and the next pass
        // returns on EOF.
        List list = new ArrayList();
        for (;;) {
            while (token.isPunctuation(";")) {
                nextToken();
            }
            if (token.type == Token.EOF) {
                return list;
            }
            if (token.is("DECLARE")) {
                SqlBlockStmt block = new SqlBlockStmt();
                parseBlockBody(block, false);
                list.add(block);
            } else {
                list.add(parseStmt());
            }
        }
    }

    // ---------------------------------------------------------------- tokens

    private void nextToken() throws ParserException {
        // A token buffered by peek must be used before reading on; otherwise the peeked token
        // would be lost.
        if (lookahead != null) {
            token = lookahead;
            lookahead = null;
        } else {
            token = lexer.next();
        }
    }

    private Token peek() throws ParserException {
        // Calling peek again without nextToken returns the same buffered token and reads nothing
        // more.
        if (lookahead == null) {
            lookahead = lexer.next();
        }
        return lookahead;
    }

    private boolean accept(String word) throws ParserException {
        // Consumes the current token only when it is the given word, so optional keywords such as
        // INTO or OUTER can be skipped with one call.
        if (token.is(word)) {
            nextToken();
            return true;
        }
        return false;
    }

    private boolean acceptSymbol(String symbol) throws ParserException {
        // Same as accept, but for punctuation tokens such as "(", "," or "=".
        if (token.isPunctuation(symbol)) {
            nextToken();
            return true;
        }
        return false;
    }

    private void match(String word) throws ParserException {
        // Used for required keywords: when the word is missing, the error names the word and the
        // token found instead.
        if (!accept(word)) {
            throw error("expected " + word);
        }
    }

    private void matchSymbol(String symbol) throws ParserException {
        // The required-symbol form of match; the message quotes the symbol, as in "expected ')'
        // but found ...".
        if (!acceptSymbol(symbol)) {
            throw error("expected '" + symbol + "'");
        }
    }

    private ParserException error(String message) {
        // The exception is built but not thrown, so callers write "throw error(...)" and the
        // compiler sees that the branch ends. The message adds the current token and its position.
        return new ParserException(message + " but found '" + token + "' at " + token.pos);
    }

    /**
     * A name: an identifier, or a keyword-free word; dotted names (owner.table) are joined.
     */
    private String parseName() throws ParserException {
        // The first part may be an identifier or a variable token. A further part is joined only
        // when peek shows an identifier after the ".", so "dbo.t1" gives "dbo.t1", while for "t.*"
        // only "t" is taken and the "." is left in place.
        if (token.type != Token.IDENTIFIER && token.type != Token.VARIANT) {
            throw error("expected a name");
        }
        StringBuilder name = new StringBuilder(token.getOrgValue());
        nextToken();
        while (token.isPunctuation(".") && (peek().type == Token.IDENTIFIER)) {
            nextToken();
            name.append('.').append(token.getOrgValue());
            nextToken();
        }
        return name.toString();
    }

    private String parseObjectName() throws ParserException {
        // The length limit applies to the whole dotted text, so the owner and the dot count too.
        String name = parseName();
        checkNameLength(name);
        return name;
    }

    private void checkNameLength(String name) throws ParserException {
        // With the flag on, a 31-character name fails and a 30-character one passes; a null name
        // is never rejected.
        if (throwExWhenNameTooLong && name != null && name.length() > MAX_NAME_LENGTH) {
            throw new ParserException("name too long (more than " + MAX_NAME_LENGTH + " characters): '" + name + "'");
        }
    }

    private int parseInt() throws ParserException {
        if (token.type != Token.INT) {
            throw error("expected an integer");
        }
        // Integer.parseInt throws NumberFormatException, not ParserException, when the literal's
        // text does not fit in an int.
        int value = Integer.parseInt(token.value);
        nextToken();
        return value;
    }

    // ---------------------------------------------------------------- statements

    private SqlStmt parseStmt() throws ParserException {
        // An opening parenthesis is taken as the start of a parenthesized query, the only
        // statement kind that can begin with one.
        if (token.is("SELECT") || token.isPunctuation("(")) {
            return new SqlSelectStmt(parseSelectBase());
        }
        if (token.is("INSERT")) {
            return parseInsert();
        }
        if (token.is("UPDATE")) {
            return parseUpdate();
        }
        if (token.is("DELETE")) {
            return parseDelete();
        }
        if (token.is("CREATE")) {
            return parseCreate();
        }
        if (token.is("ALTER")) {
            return parseAlterTable();
        }
        if (token.is("DROP")) {
            return parseDrop();
        }
        if (token.is("EXEC") || token.is("EXECUTE")) {
            return parseExec();
        }
        if (token.is("SHOW")) {
            // SHOW TABLES takes no argument; any other SHOW must be SHOW COLUMNS FROM followed by
            // a table name.
            nextToken();
            if (accept("TABLES")) {
                return new SqlShowTablesStmt();
            }
            match("COLUMNS");
            match("FROM");
            return new SqlShowColumnsStmt(parseName());
        }
        if (token.is("IF")) {
            return parseIf();
        }
        if (token.is("WHILE")) {
            // The condition is parsed first, then the loop body, which is a BEGIN...END list or a
            // single statement (see parseBody).
            nextToken();
            SqlWhileStmt stmt = new SqlWhileStmt();
            stmt.condition = parseExpr();
            parseBody(stmt.stmtList);
            return stmt;
        }
        if (token.is("BEGIN")) {
            nextToken();
            SqlBlockStmt block = new SqlBlockStmt();
            parseBlockBody(block, true);
            return block;
        }
        // Only "SET @var = expr" is parsed here; peek checks that a variable follows SET, and a
        // SET followed by anything else reaches the error at the end.
        if (token.is("SET") && peek().type == Token.VARIANT) {
            nextToken();
            SqlExpr variant = new SqlVarRefExpr(token.getOrgValue());
            nextToken();
            matchSymbol("=");
            return new SqlSetLocalVariantStmt(variant, parseExpr());
        }
        if (token.is("OPEN")) {
            nextToken();
            return new SqlOpenStmt(parseName());
        }
        if (token.is("CLOSE")) {
            nextToken();
            return new SqlCloseStmt(parseName());
        }
        if (token.is("DEALLOCATE")) {
            nextToken();
            return new SqlDeallocateStmt(parseName());
        }
        if (token.is("FETCH")) {
            // NEXT and FROM are both optional, so "FETCH c INTO @a" and "FETCH NEXT FROM c INTO
            // @a" give the same node.
            nextToken();
            accept("NEXT");
            accept("FROM");
            SqlFetchStmt stmt = new SqlFetchStmt();
            stmt.curName = parseName();
            match("INTO");
            do {
                // Each INTO target is a single primary, such as a variable, not a full expression.
                stmt.intoList.add(parsePrimary());
            } while (acceptSymbol(","));
            return stmt;
        }
        if (token.is("BREAK")) {
            nextToken();
            return new SqlBreakStmt();
        }
        if (token.is("CONTINUE")) {
            nextToken();
            return new SqlContinueStmt();
        }
        if (token.is("GOTO")) {
            nextToken();
            return new SqlGotoStmt(parseName());
        }
        // An identifier followed by ":" is a label; the two nextToken calls drop the name and the
        // colon.
        if (token.type == Token.IDENTIFIER && peek().isPunctuation(":")) {
            String label = token.getOrgValue();
            nextToken();
            nextToken();
            return new SqlLabelStmt(label);
        }
        throw error("unexpected statement");
    }

    /**
     * DECLARE items then statements, up to END (inBeginEnd) or the end of the text.
     */
    private void parseBlockBody(SqlBlockStmt block, boolean inBeginEnd) throws ParserException {
        // With inBeginEnd, reaching the end of the text before END is an error; without it, the
        // block ends at the end of the text. DECLARE lines can come between statements, and each
        // can declare several comma-separated items.
        for (;;) {
            while (token.isPunctuation(";")) {
                nextToken();
            }
            if (token.type == Token.EOF) {
                if (inBeginEnd) {
                    throw error("expected END");
                }
                return;
            }
            // END closes the block only inside BEGIN...END; a block opened by a leading DECLARE
            // has no END to wait for.
            if (inBeginEnd && accept("END")) {
                return;
            }
            if (accept("DECLARE")) {
                do {
                    parseDeclItem(block);
                } while (acceptSymbol(","));
            } else {
                block.stmtList.add(parseStmt());
            }
        }
    }

    private void parseDeclItem(SqlBlockStmt block) throws ParserException {
        // "name CURSOR FOR select" declares a cursor; any other form declares a variable with an
        // optional AS, a type and an optional size.
        String name = parseName();
        if (accept("CURSOR")) {
            match("FOR");
            SqlBlockStmt.DeclCurItem item = new SqlBlockStmt.DeclCurItem();
            item.name = name;
            item.select = parseSelectBase();
            block.declItemList.add(item);
            return;
        }
        SqlBlockStmt.DeclVarItem item = new SqlBlockStmt.DeclVarItem();
        item.name = name;
        accept("AS");
        // The type is upper-cased so isDecimalType can compare it directly with DECIMAL, NUMERIC
        // and DEC.
        item.dataType = parseName().toUpperCase();
        if (acceptSymbol("(")) {
            // Two numbers are precision and scale, as in NUMERIC(18,2). One number is precision
            // for decimal types, as in DECIMAL(10), and length for others, as in VARCHAR(20).
            int first = parseInt();
            if (acceptSymbol(",")) {
                item.precision = first;
                item.scale = parseInt();
            } else if (isDecimalType(item.dataType)) {
                item.precision = first;
            } else {
                item.length = first;
            }
            matchSymbol(")");
        }
        // The initial value may follow either "=" or DEFAULT.
        if (acceptSymbol("=") || accept("DEFAULT")) {
            item.defaultValueExpr = parseExpr();
        }
        block.declItemList.add(item);
    }

    private void parseBody(List stmtList) throws ParserException {
        // With BEGIN, statements are collected until END, and reaching the end of the text first
        // is an error; without BEGIN, exactly one statement forms the body.
        if (accept("BEGIN")) {
            for (;;) {
                while (token.isPunctuation(";")) {
                    nextToken();
                }
                if (accept("END")) {
                    return;
                }
                if (token.type == Token.EOF) {
                    throw error("expected END");
                }
                stmtList.add(parseStmt());
            }
        }
        stmtList.add(parseStmt());
    }

    private SqlStmt parseIf() throws ParserException {
        match("IF");
        SqlIfStmt stmt = new SqlIfStmt();
        stmt.condition = parseExpr();
        parseBody(stmt.trueStmtList);
        // A semicolon after the true branch is consumed so that "IF c stmt; ELSE stmt" still finds
        // the ELSE.
        acceptSymbol(";");
        if (accept("ELSE")) {
            parseBody(stmt.falseStmtList);
        }
        return stmt;
    }

    private SqlStmt parseInsert() throws ParserException {
        match("INSERT");
        accept("INTO");
        SqlInsert insert = new SqlInsert();
        insert.tableName = parseName();
        // peek tells a column list "(a, b)" from a parenthesized source query "(SELECT ...)",
        // which is left for parseSelectBase below.
        if (token.isPunctuation("(") && !peek().is("SELECT")) {
            nextToken();
            do {
                insert.columnList.add(new SqlIdentifierExpr(parseName()));
            } while (acceptSymbol(","));
            matchSymbol(")");
        }
        if (accept("VALUES")) {
            matchSymbol("(");
            do {
                insert.valueList.add(parseExpr());
            } while (acceptSymbol(","));
            matchSymbol(")");
        } else {
            // Without VALUES, the rest must be a query; parseSelectBase also accepts a
            // parenthesized one or a UNION.
            insert.subQuery = parseSelectBase();
        }
        return new SqlInsertStmt(insert);
    }

    private SqlStmt parseUpdate() throws ParserException {
        match("UPDATE");
        SqlUpdate update = new SqlUpdate();
        String name = parseName();
        // parseAlias will not take SET as an alias, so "UPDATE t SET ..." does not mistake SET for
        // an alias of t.
        update.updateTable = new SqlTableSource(name, parseAlias());
        match("SET");
        do {
            // "(a, b) = (SELECT ...)" assigns several columns from one subquery and becomes a
            // SubQueryUpdateItem.
            if (acceptSymbol("(")) {
                SubQueryUpdateItem item = new SubQueryUpdateItem();
                do {
                    item.columnList.add(parseName());
                } while (acceptSymbol(","));
                matchSymbol(")");
                matchSymbol("=");
                matchSymbol("(");
                item.subQuery = parseSelectBase();
                matchSymbol(")");
                update.updateList.add(item);
            } else {
                String column = parseName();
                matchSymbol("=");
                update.updateList.add(new SqlUpdateItem(column, parseExpr()));
            }
        } while (acceptSymbol(","));
        if (accept("FROM")) {
            update.tableSource = parseTableSources();
        }
        if (accept("WHERE")) {
            update.condition = parseExpr();
        }
        return new SqlUpdateStmt(update);
    }

    private SqlStmt parseDelete() throws ParserException {
        match("DELETE");
        // FROM is optional, so "DELETE t WHERE ..." and "DELETE FROM t WHERE ..." give the same
        // node.
        accept("FROM");
        SqlDelete delete = new SqlDelete();
        String name = parseName();
        String alias = parseAlias();
        // Exactly one of tableName and tableSource is set: the plain name when there is no alias,
        // a table source holding the alias otherwise.
        if (alias == null) {
            delete.tableName = name;
        } else {
            delete.tableSource = new SqlTableSource(name, alias);
        }
        if (accept("WHERE")) {
            delete.condition = parseExpr();
        }
        return new SqlDeleteStmt(delete);
    }

    private SqlStmt parseExec() throws ParserException {
        // Skips EXEC or EXECUTE, whichever parseStmt saw.
        nextToken();
        SqlExecStmt stmt = new SqlExecStmt();
        stmt.processName = parseName();
        // A name followed by the end of the text or ";" has no parameters. Parentheses are
        // optional, "p()" gives an empty list, and "p 1, 2" and "p(1, 2)" both give two
        // parameters.
        if (token.type != Token.EOF && !token.isPunctuation(";")) {
            boolean paren = acceptSymbol("(");
            if (!paren || !token.isPunctuation(")")) {
                do {
                    stmt.paramList.add(parseExpr());
                } while (acceptSymbol(","));
            }
            if (paren) {
                matchSymbol(")");
            }
        }
        return stmt;
    }

    private SqlStmt parseDrop() throws ParserException {
        match("DROP");
        if (accept("TABLE")) {
            return new SqlDropTableStmt(parseName());
        }
        if (accept("VIEW")) {
            return new SqlDropViewStmt(parseName());
        }
        match("INDEX");
        SqlDropIndexStmt stmt = new SqlDropIndexStmt();
        String name = parseName();
        // "DROP INDEX ix ON t" names the table after ON. In the dotted form the name splits at its
        // last dot, so "dbo.t.ix" gives table "dbo.t" and index "ix". A plain name sets only the
        // index.
        if (accept("ON")) {
            stmt.indexName = name;
            stmt.tableName = parseName();
        } else if (name.indexOf('.') > 0) {
            stmt.tableName = name.substring(0, name.lastIndexOf('.'));
            stmt.indexName = name.substring(name.lastIndexOf('.') + 1);
        } else {
            stmt.indexName = name;
        }
        return stmt;
    }

    private SqlStmt parseCreate() throws ParserException {
        match("CREATE");
        // Anything after CREATE other than TABLE is parsed as CREATE [UNIQUE] [CLUSTERED |
        // NONCLUSTERED] INDEX; CLUSTERED and NONCLUSTERED are accepted but not stored.
        if (accept("TABLE")) {
            return parseCreateTable();
        }
        SqlCreateIndexStmt stmt = new SqlCreateIndexStmt();
        stmt.isUnique = accept("UNIQUE");
        if (!accept("CLUSTERED")) {
            accept("NONCLUSTERED");
        }
        match("INDEX");
        stmt.indexName = parseObjectName();
        match("ON");
        stmt.tableName = parseName();
        matchSymbol("(");
        do {
            SqlExpr column = new SqlIdentifierExpr(parseObjectName());
            // Sort mode 0 is ascending, the default when neither keyword is given; 1 is DESC.
            int mode = 0;
            if (accept("DESC")) {
                mode = 1;
            } else {
                accept("ASC");
            }
            stmt.itemList.add(new SqlOrderByItem(column, mode));
        } while (acceptSymbol(","));
        matchSymbol(")");
        return stmt;
    }

    private SqlStmt parseCreateTable() throws ParserException {
        // Columns and table constraints may come in any order inside the parentheses, separated by
        // commas, and at least one is required.
        SqlCreateTableStmt stmt = new SqlCreateTableStmt(parseObjectName());
        matchSymbol("(");
        do {
            if (isConstraintStart()) {
                stmt.constraintList.add(parseTableConstraint());
            } else {
                stmt.columnList.add(parseColumnDef());
            }
        } while (acceptSymbol(","));
        matchSymbol(")");
        // An optional storage clause, written TABLESPACE name or IN name, is kept as tableSpace.
        if (accept("TABLESPACE") || accept("IN")) {
            stmt.tableSpace = parseName();
        }
        return stmt;
    }

    private boolean isConstraintStart() {
        // Checked before parseColumnDef so that a constraint clause is not read as a column
        // definition.
        return token.is("CONSTRAINT") || token.is("PRIMARY") || token.is("UNIQUE") || token.is("FOREIGN")
                || token.is("CHECK");
    }

    private SqlColumnDef parseColumnDef() throws ParserException {
        // After the name, type and optional size, column options are read in any order until a
        // token that starts none of them, which ends the definition. A repeated option overwrites
        // the earlier value.
        SqlColumnDef column = new SqlColumnDef();
        column.name = parseObjectName();
        column.dataType = parseName().toUpperCase();
        if (acceptSymbol("(")) {
            int first = parseInt();
            if (acceptSymbol(",")) {
                column.precision = first;
                column.scale = parseInt();
            } else if (isDecimalType(column.dataType)) {
                column.precision = first;
            } else {
                column.length = first;
            }
            matchSymbol(")");
        }
        for (;;) {
            // NOT must be followed by NULL here; NOT NULL sets allowNull to FALSE and NULL sets it
            // to TRUE.
            if (accept("NOT")) {
                match("NULL");
                column.allowNull = Boolean.FALSE;
            } else if (accept("NULL")) {
                column.allowNull = Boolean.TRUE;
            } else if (accept("DEFAULT")) {
                // The default is read with parseUnary, so it is one optionally signed primary such
                // as -1, 'x', NULL or a function call, not a binary expression.
                column.defaultValueExpr = parseUnary();
            } else if (accept("IDENTITY") || accept("AUTO_INCREMENT")) {
                column.autoIncrement = true;
                // Arguments such as IDENTITY(1,1) are skipped token by token up to the closing
                // parenthesis and are not stored; the end of the text inside them is an error.
                if (acceptSymbol("(")) {
                    while (!acceptSymbol(")")) {
                        if (token.type == Token.EOF) {
                            throw error("expected ')'");
                        }
                        nextToken();
                    }
                }
            } else if (accept("CONSTRAINT")) {
                // The name given after CONSTRAINT in a column definition goes into containtName.
                column.containtName = parseObjectName();
            } else if (accept("PRIMARY")) {
                match("KEY");
                column.isPrimaryKey = true;
            } else if (accept("UNIQUE")) {
                column.isUnique = true;
            } else if (accept("CHECK")) {
                matchSymbol("(");
                column.checkExpr = parseExpr();
                matchSymbol(")");
            } else {
                return column;
            }
        }
    }

    private static boolean isDecimalType(String dataType) {
        // A single size figure counts as precision for these types and as length for every other
        // type.
        return "DECIMAL".equals(dataType) || "NUMERIC".equals(dataType) || "DEC".equals(dataType);
    }

    private List parseNameList() throws ParserException {
        // Requires parentheses and at least one name; each name gets the length check of
        // parseObjectName.
        List names = new ArrayList();
        matchSymbol("(");
        do {
            names.add(parseObjectName());
        } while (acceptSymbol(","));
        matchSymbol(")");
        return names;
    }

    private SqlTableConstraint parseTableConstraint() throws ParserException {
        // The CONSTRAINT name is optional and stays null when absent. It is set on the constraint
        // after whichever kind is parsed.
        String name = null;
        if (accept("CONSTRAINT")) {
            name = parseObjectName();
        }
        SqlTableConstraint constraint;
        if (accept("PRIMARY")) {
            match("KEY");
            SqlTablePrimaryKey primaryKey = new SqlTablePrimaryKey();
            // Only CLUSTERED is recorded; NONCLUSTERED is accepted and leaves clustered false.
            primaryKey.clustered = accept("CLUSTERED");
            accept("NONCLUSTERED");
            primaryKey.columnList = parseNameList();
            constraint = primaryKey;
        } else if (accept("UNIQUE")) {
            SqlTableUnique unique = new SqlTableUnique();
            unique.clustered = accept("CLUSTERED");
            accept("NONCLUSTERED");
            unique.columnList = parseNameList();
            constraint = unique;
        } else if (accept("FOREIGN")) {
            match("KEY");
            SqlTableForeignKey foreignKey = new SqlTableForeignKey();
            foreignKey.columnList = parseNameList();
            match("REFERENCES");
            foreignKey.refTableName = parseName();
            foreignKey.refColumnList = parseNameList();
            constraint = foreignKey;
        } else {
            // The last branch requires CHECK, so "CONSTRAINT c" followed by any other kind fails
            // here with "expected CHECK".
            match("CHECK");
            SqlTableCheck check = new SqlTableCheck();
            matchSymbol("(");
            check.expr = parseExpr();
            matchSymbol(")");
            constraint = check;
        }
        constraint.name = name;
        return constraint;
    }

    private SqlStmt parseAlterTable() throws ParserException {
        match("ALTER");
        match("TABLE");
        SqlAlterTableStmt stmt = new SqlAlterTableStmt(parseName());
        // The do-while parses at least one item, so items is never empty when its first element is
        // read below.
        do {
            SqlAlterTableItem item = parseAlterTableItem();
            stmt.items.add(item);
        } while (acceptSymbol(","));
        // item mirrors the first entry, so code that reads the single item sees the first clause
        // of a multi-clause ALTER TABLE.
        stmt.item = (SqlAlterTableItem) stmt.items.get(0);
        return stmt;
    }

    private SqlAlterTableItem parseAlterTableItem() throws ParserException {
        if (accept("ADD")) {
            SqlAlterTableAddItem item = new SqlAlterTableAddItem();
            // Without parentheses, ADD takes exactly one column or constraint, and a following
            // comma goes back to parseAlterTable as the start of the next item. With parentheses,
            // a comma-separated list is read.
            boolean paren = acceptSymbol("(");
            do {
                if (isConstraintStart()) {
                    item.constraintItemList.add(parseTableConstraint());
                } else {
                    accept("COLUMN");
                    item.columnDefItemList.add(parseColumnDef());
                }
            } while (paren && acceptSymbol(","));
            if (paren) {
                matchSymbol(")");
            }
            return item;
        }
        if (accept("DROP")) {
            SqlAlterTableDropItem item = new SqlAlterTableDropItem();
            // DROP CONSTRAINT stores the given name; DROP PRIMARY KEY stores the fixed text
            // "PRIMARYKEY"; anything else is a column name, with COLUMN optional.
            if (accept("CONSTRAINT")) {
                item.constraintItemList.add(parseName());
            } else if (accept("PRIMARY")) {
                match("KEY");
                item.constraintItemList.add("PRIMARYKEY");
            } else {
                accept("COLUMN");
                item.columnDefItemList.add(parseName());
            }
            return item;
        }
        match("ALTER");
        accept("COLUMN");
        // peek looks past the column name. "ALTER COLUMN c SET DEFAULT 0" and "ALTER COLUMN c DROP
        // DEFAULT" change only the default, while "ALTER COLUMN c VARCHAR(50) NOT NULL" is a full
        // column redefinition.
        if (peek().is("SET") || peek().is("DROP")) {
            String columnName = parseName();
            if (accept("SET")) {
                match("DEFAULT");
                SqlAlterTableAddDefaultItem item = new SqlAlterTableAddDefaultItem();
                item.columnName = columnName;
                // As with a column default, the new value is read with parseUnary, so it is a
                // single optionally signed primary.
                item.value = parseUnary();
                return item;
            }
            match("DROP");
            match("DEFAULT");
            SqlAlterTableDropDefaultItem item = new SqlAlterTableDropDefaultItem();
            item.columnName = columnName;
            return item;
        }
        return new SqlAlterTableAlterColumnItem(parseColumnDef());
    }

    // ---------------------------------------------------------------- queries

    /**
     * A select, a parenthesized select, or a chain of them joined by UNION [ALL].
     */
    public SqlSelectBase parseSelectBase() throws ParserException {
        SqlSelectBase select = parseSelectPrimary();
        // UNIONs associate to the left: "A UNION B UNION ALL C" becomes union(union(A, B, UNION),
        // C, UNION_ALL).
        while (token.is("UNION")) {
            nextToken();
            SqlUnionSelect union = new SqlUnionSelect();
            union.option = accept("ALL") ? SqlUnionSelect.UNION_ALL : SqlUnionSelect.UNION;
            union.left = select;
            union.right = parseSelectPrimary();
            select = union;
        }
        // parseSelect already consumes an ORDER BY after an unparenthesized select. This branch is
        // reached when the last operand is parenthesized, as in "(SELECT a FROM x) UNION (SELECT a
        // FROM y) ORDER BY a", and the ordering then belongs to the union.
        if (select instanceof SqlUnionSelect && token.is("ORDER")) {
            SqlUnionSelect union = (SqlUnionSelect) select;
            nextToken();
            match("BY");
            parseOrderByItems(union.orderBy);
        }
        return select;
    }

    private SqlSelectBase parseSelectPrimary() throws ParserException {
        // Parentheses may nest and may enclose a whole UNION, because the inner text goes back
        // through parseSelectBase.
        if (acceptSymbol("(")) {
            SqlSelectBase select = parseSelectBase();
            matchSymbol(")");
            return select;
        }
        return parseSelect();
    }

    private SqlSelect parseSelect() throws ParserException {
        // Clauses are read in a fixed order, and each one after the select list is optional. A
        // clause out of this order is left unconsumed for the caller to reject.
        match("SELECT");
        SqlSelect select = new SqlSelect();
        if (accept("DISTINCT")) {
            select.distinct = 1;
        } else {
            accept("ALL");
        }
        // TOP n and TOP (n) both build a limit from n and 0. A following PERCENT changes the
        // limit's type to 1.
        if (accept("TOP")) {
            boolean paren = acceptSymbol("(");
            select.limit = new SqlSelectLimit(parseInt(), 0);
            if (paren) {
                matchSymbol(")");
            }
            if (accept("PERCENT")) {
                select.limit.type = 1;
            }
        }
        do {
            select.selectList.add(parseSelectItem());
        } while (acceptSymbol(","));
        if (accept("INTO")) {
            select.into = new SqlSelectInto(parseName());
        }
        if (accept("FROM")) {
            select.tableSource = parseTableSources();
        }
        if (accept("WHERE")) {
            select.condition = parseExpr();
        }
        if (accept("GROUP")) {
            match("BY");
            do {
                select.groupBy.add(parseExpr());
            } while (acceptSymbol(","));
            // WITH ROLLUP is recognized only right after the GROUP BY list.
            if (accept("WITH")) {
                match("ROLLUP");
                select.hasWithRollUp = true;
            }
        }
        if (accept("HAVING")) {
            select.having = parseExpr();
        }
        if (accept("ORDER")) {
            match("BY");
            parseOrderByItems(select.orderBy);
        }
        return select;
    }

    private void parseOrderByItems(List orderBy) throws ParserException {
        // Appends to the caller's list, which is a select's, a union's or an OVER clause's ORDER
        // BY. Mode 0 is the default, set to 1 by DESC.
        do {
            SqlExpr expr = parseExpr();
            int mode = 0;
            if (accept("DESC")) {
                mode = 1;
            } else {
                accept("ASC");
            }
            orderBy.add(new SqlOrderByItem(expr, mode));
        } while (acceptSymbol(","));
    }

    private SqlSelectItem parseSelectItem() throws ParserException {
        SqlExpr expr;
        // Only a bare "*" is read here; "t.*" goes through parseExpr and comes back as a Dot
        // expression.
        if (acceptSymbol("*")) {
            expr = new SqlAllColumnExpr();
        } else {
            expr = parseExpr();
        }
        String alias = null;
        // After AS, the alias may be a name, a quoted string or an N-quoted string. Without AS, it
        // may be a bare identifier or a plain quoted string, but not an N-quoted one.
        if (accept("AS")) {
            if (token.type == Token.CHAR || token.type == Token.NCHAR) {
                alias = token.value;
                nextToken();
            } else {
                alias = parseName();
            }
        } else if (token.type == Token.IDENTIFIER) {
            alias = parseName();
        } else if (token.type == Token.CHAR) {
            alias = token.value;
            nextToken();
        }
        return new SqlSelectItem(expr, alias);
    }

    private String parseAlias() throws ParserException {
        // Returns null when no alias follows. SET is excluded so that the SET clause of an UPDATE
        // is not taken as an alias.
        if (accept("AS")) {
            return parseName();
        }
        if (token.type == Token.IDENTIFIER && !token.is("SET")) {
            return parseName();
        }
        return null;
    }

    private SqlTableSourceBase parseTableSources() throws ParserException {
        // Joins build left-deep: "a, b LEFT JOIN c ON x" becomes joined(joined(a, b, COMMA_JOIN),
        // c, LEFT_OUTER_JOIN) with x on the outer node.
        SqlTableSourceBase left = parseTableSourceItem();
        for (;;) {
            int joinType;
            // A comma and CROSS JOIN both give COMMA_JOIN and take no ON condition.
            if (acceptSymbol(",")) {
                left = new SqlJoinedTableSource(left, parseTableSourceItem(), SqlJoinedTableSource.COMMA_JOIN);
                continue;
            }
            if (accept("JOIN")) {
                joinType = SqlJoinedTableSource.INNER_JOIN;
            } else if (accept("INNER")) {
                match("JOIN");
                joinType = SqlJoinedTableSource.INNER_JOIN;
            } else if (accept("LEFT")) {
                accept("OUTER");
                match("JOIN");
                joinType = SqlJoinedTableSource.LEFT_OUTER_JOIN;
            } else if (accept("RIGHT")) {
                accept("OUTER");
                match("JOIN");
                joinType = SqlJoinedTableSource.RIGHT_OUTER_JOIN;
            } else if (accept("FULL")) {
                accept("OUTER");
                match("JOIN");
                joinType = SqlJoinedTableSource.FULL_OUTER_JOIN;
            } else if (accept("CROSS")) {
                match("JOIN");
                left = new SqlJoinedTableSource(left, parseTableSourceItem(), SqlJoinedTableSource.COMMA_JOIN);
                continue;
            } else {
                return left;
            }
            SqlJoinedTableSource joined = new SqlJoinedTableSource(left, parseTableSourceItem(), joinType);
            // ON is optional for the other join kinds; when it is absent, the condition is left
            // unset.
            if (accept("ON")) {
                joined.condition = parseExpr();
            }
            left = joined;
        }
    }

    private SqlTableSourceBase parseTableSourceItem() throws ParserException {
        // A "(" followed by SELECT or another "(" starts a derived table, which may take an alias.
        // Otherwise the parentheses group joins, and the inner tree is returned with no extra
        // node.
        if (acceptSymbol("(")) {
            if (token.is("SELECT") || token.isPunctuation("(")) {
                SqlSelectBase subQuery = parseSelectBase();
                matchSymbol(")");
                return new SqlSubQueryTableSource(subQuery, parseAlias());
            }
            SqlTableSourceBase inner = parseTableSources();
            matchSymbol(")");
            return inner;
        }
        String name = parseName();
        // The dialects create a temp table (#name, ##name) without its prefix and write FROM
        // names as given, so a FROM reference drops the prefix here.
        while (name.startsWith("#")) {
            // Each pass removes one character, so "##tmp" loses both hashes and becomes "tmp".
            name = name.substring(1);
        }
        return new SqlTableSource(name, parseAlias());
    }

    // ---------------------------------------------------------------- expressions

    public SqlExpr parseExpr() throws ParserException {
        // Precedence rises from OR through AND, NOT, predicates, additive and multiplicative
        // operators and unary signs to primaries. Each binary level associates to the left, so "a
        // OR b OR c" becomes Or(Or(a, b), c).
        SqlExpr left = parseAnd();
        while (accept("OR")) {
            left = new SqlBinaryOpExpr(left, SqlBinaryOperator.BooleanOr, parseAnd());
        }
        return left;
    }

    private SqlExpr parseAnd() throws ParserException {
        SqlExpr left = parseNot();
        // AND binds tighter than OR, so "a OR b AND c" becomes Or(a, And(b, c)).
        while (accept("AND")) {
            left = new SqlBinaryOpExpr(left, SqlBinaryOperator.BooleanAnd, parseNot());
        }
        return left;
    }

    private SqlExpr parseNot() throws ParserException {
        // "NOT EXISTS" is left to parsePredicate so it becomes one SqlExistsExpr with its not flag
        // set; any other NOT wraps what follows, and the recursion allows "NOT NOT x".
        if (token.is("NOT") && !peek().is("EXISTS")) {
            nextToken();
            return new SqlNotExpr(parseNot());
        }
        return parsePredicate();
    }

    private SqlExpr parsePredicate() throws ParserException {
        // parsePredicate is reached only from parseNot, so a NOT here is always one that parseNot
        // left because EXISTS follows it.
        if (token.is("NOT") || token.is("EXISTS")) {
            boolean not = accept("NOT");
            match("EXISTS");
            matchSymbol("(");
            SqlSelectBase subQuery = parseSelectBase();
            matchSymbol(")");
            return new SqlExistsExpr(subQuery, not);
        }
        // At most one predicate operator follows the left operand, so in "a = b = c" the second
        // "=" is left for the caller.
        SqlExpr left = parseAdditive();
        if (accept("IS")) {
            boolean not = accept("NOT");
            match("NULL");
            return new SqlBinaryOpExpr(left, not ? SqlBinaryOperator.IsNot : SqlBinaryOperator.Is, new SqlNullExpr());
        }
        boolean not = false;
        // peek makes sure NOT belongs to LIKE, IN or BETWEEN before it is consumed; any other NOT
        // is left in place.
        if (token.is("NOT") && (peek().is("LIKE") || peek().is("IN") || peek().is("BETWEEN"))) {
            nextToken();
            not = true;
        }
        if (accept("LIKE")) {
            SqlExpr like = new SqlBinaryOpExpr(left, not ? SqlBinaryOperator.NotLike : SqlBinaryOperator.Like,
                    parseAdditive());
            // ESCAPE wraps the LIKE node: "a LIKE 'x!%' ESCAPE '!'" becomes Escape(Like(a, 'x!%'),
            // '!').
            if (accept("ESCAPE")) {
                return new SqlBinaryOpExpr(like, SqlBinaryOperator.Escape, parseAdditive());
            }
            return like;
        }
        if (accept("IN")) {
            matchSymbol("(");
            // Only a SELECT directly after "(" makes an IN subquery; any other text inside is read
            // as a comma-separated list of expressions.
            if (token.is("SELECT")) {
                SqlSelectBase subQuery = parseSelectBase();
                matchSymbol(")");
                return new SqlInSubQueryExpr(left, subQuery, not);
            }
            SqlInListExpr in = new SqlInListExpr(left, not);
            do {
                in.targetList.add(parseExpr());
            } while (acceptSymbol(","));
            matchSymbol(")");
            return in;
        }
        if (accept("BETWEEN")) {
            // The bounds use parseAdditive, so the AND between them is not taken by parseAnd: "x
            // BETWEEN 1 AND 5 AND y = 2" becomes And(Between(x, 1, 5), y = 2).
            SqlExpr begin = parseAdditive();
            match("AND");
            return new SqlBetweenExpr(left, begin, parseAdditive(), not);
        }
        int operator = comparisonOperator();
        // comparisonOperator returns -1 when the current token is not a comparison, and the
        // operand is then returned alone.
        if (operator >= 0) {
            nextToken();
            return new SqlBinaryOpExpr(left, operator, parseAdditive());
        }
        return left;
    }

    private int comparisonOperator() {
        // Only punctuation tokens can be comparisons. "<>" and "!=" map to two separate operator
        // codes, and "!<" and "!>" are comparisons as well.
        if (token.type != Token.PUNCTUATION) {
            return -1;
        }
        String v = token.value;
        if ("=".equals(v)) {
            return SqlBinaryOperator.Equality;
        } else if ("<>".equals(v)) {
            return SqlBinaryOperator.LessThanOrGreater;
        } else if ("!=".equals(v)) {
            return SqlBinaryOperator.NotEqual;
        } else if ("<".equals(v)) {
            return SqlBinaryOperator.LessThan;
        } else if ("<=".equals(v)) {
            return SqlBinaryOperator.LessThanOrEqual;
        } else if (">".equals(v)) {
            return SqlBinaryOperator.GreaterThan;
        } else if (">=".equals(v)) {
            return SqlBinaryOperator.GreaterThanOrEqual;
        } else if ("!<".equals(v)) {
            return SqlBinaryOperator.NotLessThan;
        } else if ("!>".equals(v)) {
            return SqlBinaryOperator.NotGreaterThan;
        }
        return -1;
    }

    private SqlExpr parseAdditive() throws ParserException {
        SqlExpr left = parseMultiplicative();
        for (;;) {
            // "+", "-" and "||" share one level and associate to the left: "a - b + c" becomes
            // Add(Subtract(a, b), c).
            if (acceptSymbol("+")) {
                left = new SqlBinaryOpExpr(left, SqlBinaryOperator.Add, parseMultiplicative());
            } else if (acceptSymbol("-")) {
                left = new SqlBinaryOpExpr(left, SqlBinaryOperator.Subtract, parseMultiplicative());
            } else if (acceptSymbol("||")) {
                left = new SqlBinaryOpExpr(left, SqlBinaryOperator.Concat, parseMultiplicative());
            } else {
                return left;
            }
        }
    }

    private SqlExpr parseMultiplicative() throws ParserException {
        // This level binds tighter than addition: "a + b * c" becomes Add(a, Multiply(b, c)).
        SqlExpr left = parseUnary();
        for (;;) {
            if (acceptSymbol("*")) {
                left = new SqlBinaryOpExpr(left, SqlBinaryOperator.Multiply, parseUnary());
            } else if (acceptSymbol("/")) {
                left = new SqlBinaryOpExpr(left, SqlBinaryOperator.Divide, parseUnary());
            } else if (acceptSymbol("%")) {
                left = new SqlBinaryOpExpr(left, SqlBinaryOperator.Modulus, parseUnary());
            } else {
                return left;
            }
        }
    }

    private SqlExpr parseUnary() throws ParserException {
        if (acceptSymbol("-")) {
            // A minus before a numeric literal is written into the literal's text, which
            // parsePrimary then reads. "-2147483648" thus becomes SqlIntExpr even though
            // 2147483648 alone does not fit an int.
            if (token.type == Token.INT || token.type == Token.FLOAT) {
                token.value = "-" + token.value;
                return parsePrimary();
            }
            // Any other operand is wrapped: "- -3" becomes SqlNegativeExpr(SqlIntExpr(-3)),
            // because the inner minus folds into the 3.
            return new SqlNegativeExpr(parseUnary());
        }
        if (acceptSymbol("+")) {
            // A unary plus adds no node.
            return parseUnary();
        }
        return parsePrimary();
    }

    private SqlExpr parsePrimary() throws ParserException {
        // The token is kept in t because nextToken replaces token before its value is read below.
        Token t = token;
        switch (t.type) {
        case Token.INT: {
            nextToken();
            // Integers that fit an int become SqlIntExpr and larger ones SqlLongExpr, so
            // 3000000000 gives a long. Long.parseLong throws NumberFormatException for text beyond
            // the long range.
            long value = Long.parseLong(t.value);
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                return new SqlIntExpr((int) value);
            }
            return new SqlLongExpr(value);
        }
        case Token.FLOAT:
            nextToken();
            // Floating literals keep their text; they are not converted to a number here.
            return new SqlDoubleExpr(t.value);
        case Token.CHAR:
            nextToken();
            return new SqlCharExpr(t.value);
        case Token.NCHAR:
            nextToken();
            return new SqlNCharExpr(t.value);
        case Token.VARIANT:
            nextToken();
            return new SqlVarRefExpr(t.getOrgValue());
        default:
            break;
        }
        if (acceptSymbol("?")) {
            // A "?" placeholder becomes a variable reference named "?".
            return new SqlVarRefExpr("?");
        }
        if (acceptSymbol("(")) {
            // "(" followed by SELECT is a scalar subquery. Any other parenthesized expression only
            // groups and adds no node.
            if (token.is("SELECT")) {
                SqlSelectBase subQuery = parseSelectBase();
                matchSymbol(")");
                return new QueryExpr(subQuery);
            }
            SqlExpr expr = parseExpr();
            matchSymbol(")");
            return expr;
        }
        if (acceptSymbol("{")) {
            // The "{" has been consumed; parseDateTime reads the kind word, the quoted literal and
            // the closing "}".
            return parseDateTime();
        }
        if (accept("NULL")) {
            return new SqlNullExpr();
        }
        if (token.is("CASE")) {
            return parseCase();
        }
        // PRIOR counts as an operator only when an identifier follows, as in "PRIOR parent_id".
        if (token.is("PRIOR") && peek().type == Token.IDENTIFIER) {
            nextToken();
            return new SqlPriorIdentifierExpr(parseName());
        }
        // LEFT and RIGHT are also matched by word, so calls such as LEFT(s, 2) parse even though
        // those words begin joins in FROM clauses.
        if (token.type == Token.IDENTIFIER || token.is("LEFT") || token.is("RIGHT")) {
            return parseIdentifierExpr();
        }
        throw error("unexpected token");
    }

    private SqlExpr parseIdentifierExpr() throws ParserException {
        String name = token.getOrgValue();
        nextToken();
        // A name directly followed by "(" is a call without an owner.
        if (token.isPunctuation("(")) {
            return parseInvoke(null, name);
        }
        SqlExpr expr = new SqlIdentifierExpr(name);
        // Dotted names nest to the left: "a.b.c" becomes Dot(Dot(a, b), c). "t.*" ends the chain
        // with an all-columns node, and "s.f(x)" becomes a call with owner s.
        while (acceptSymbol(".")) {
            if (acceptSymbol("*")) {
                return new SqlBinaryOpExpr(expr, SqlBinaryOperator.Dot, new SqlAllColumnExpr());
            }
            if (token.type != Token.IDENTIFIER) {
                throw error("expected a name");
            }
            String member = token.getOrgValue();
            nextToken();
            if (token.isPunctuation("(")) {
                return parseInvoke(expr, member);
            }
            expr = new SqlBinaryOpExpr(expr, SqlBinaryOperator.Dot, new SqlIdentifierExpr(member));
        }
        return expr;
    }

    private SqlExpr parseInvoke(SqlExpr owner, String name) throws ParserException {
        matchSymbol("(");
        // The name is upper-cased before it is stored, so "count(x)" and "COUNT(x)" give the same
        // node.
        String upper = name.toUpperCase();
        // A name counts as an aggregate only without an owner, so "s.count(x)" becomes a plain
        // method call.
        if (owner == null && isAggregate(upper)) {
            SqlAggregateExpr aggregate = new SqlAggregateExpr(upper);
            if (accept("DISTINCT")) {
                aggregate.option = SqlAggregateExpr.DISTINCT;
            }
            // An empty argument list is allowed, as in ROW_NUMBER(); "*" is accepted as an
            // argument only for aggregates, as in COUNT(*).
            if (!token.isPunctuation(")")) {
                do {
                    if (acceptSymbol("*")) {
                        aggregate.paramList.add(new SqlAllColumnExpr());
                    } else {
                        aggregate.paramList.add(parseExpr());
                    }
                } while (acceptSymbol(","));
            }
            matchSymbol(")");
            // OVER applies only to aggregates. Its PARTITION BY and ORDER BY are both optional,
            // but they must appear in that order.
            if (accept("OVER")) {
                SqlOverExpr over = new SqlOverExpr();
                matchSymbol("(");
                if (accept("PARTITION")) {
                    match("BY");
                    do {
                        over.partition.add(parseExpr());
                    } while (acceptSymbol(","));
                }
                if (accept("ORDER")) {
                    match("BY");
                    parseOrderByItems(over.orderBy);
                }
                matchSymbol(")");
                aggregate.overExpr = over;
            }
            return aggregate;
        }
        SqlMethodInvokeExpr invoke = new SqlMethodInvokeExpr(upper);
        invoke.owner = owner;
        if (!token.isPunctuation(")")) {
            do {
                invoke.parameters.add(parseExpr());
            } while (acceptSymbol(","));
        }
        matchSymbol(")");
        return invoke;
    }

    private static boolean isAggregate(String name) {
        // Exactly ten names are treated as aggregates, compared in upper case because parseInvoke
        // upper-cases the name first.
        return "COUNT".equals(name) || "SUM".equals(name) || "AVG".equals(name) || "MAX".equals(name)
                || "MIN".equals(name) || "ROW_NUMBER".equals(name) || "RANK".equals(name)
                || "DENSE_RANK".equals(name) || "STDDEV".equals(name) || "VARIANCE".equals(name);
    }

    private SqlExpr parseCase() throws ParserException {
        match("CASE");
        SqlCaseExpr expr = new SqlCaseExpr();
        // When CASE is followed by anything but WHEN, that expression is the value to compare,
        // which makes a simple CASE; otherwise every WHEN holds a condition.
        if (!token.is("WHEN")) {
            expr.valueExpr = parseExpr();
        }
        // The loop also accepts zero WHEN branches; ELSE is optional and END is required.
        while (accept("WHEN")) {
            SqlExpr condition = parseExpr();
            match("THEN");
            expr.itemList.add(new SqlCaseItem(condition, parseExpr()));
        }
        if (accept("ELSE")) {
            expr.elseExpr = parseExpr();
        }
        match("END");
        return expr;
    }

    /**
     * {ts'yyyy-MM-dd HH:mm:ss'}, {d'yyyy-MM-dd'} or {t'HH:mm:ss'}.
     */
    private SqlExpr parseDateTime() throws ParserException {
        // On entry the token after "{" holds the kind word, which is lower-cased so TS, D and T
        // are accepted too.
        String kind = token.value.toLowerCase();
        nextToken();
        if (token.type != Token.CHAR) {
            throw error("expected a date/time literal");
        }
        String text = token.value.trim();
        nextToken();
        matchSymbol("}");
        try {
            // Fields hold year, month and day in slots 0 to 2 and hour, minute and second in slots
            // 3 to 5. Slots not supplied stay 0, so {t'13:45:30'} leaves the three date slots at
            // 0.
            int[] f = new int[6];
            int timeType;
            if ("ts".equals(kind)) {
                timeType = SqlDateTimeExpr.DATETIME_TYPE;
                // A timestamp splits at whitespace into a date part and an optional time part;
                // without a time part the three time slots stay 0.
                String[] parts = text.split("\\s+");
                readFields(parts[0], "-", f, 0);
                if (parts.length > 1) {
                    readFields(parts[1], ":", f, 3);
                }
            } else if ("d".equals(kind)) {
                timeType = SqlDateTimeExpr.DATE_TYPE;
                readFields(text, "-", f, 0);
            } else if ("t".equals(kind)) {
                timeType = SqlDateTimeExpr.TIME_TYPE;
                readFields(text, ":", f, 3);
            } else {
                throw new ParserException("unknown date/time literal {" + kind + " '" + text + "'}");
            }
            return new SqlDateTimeExpr(timeType, f[0], f[1], f[2], f[3], f[4], f[5]);
        } catch (NumberFormatException ex) {
            throw new ParserException("bad date/time literal '" + text + "'");
        }
    }

    private static void readFields(String text, String separator, int[] fields, int offset) {
        // At most three parts are read, and text after a "." in a part is dropped, so "30.500"
        // gives 30; parts past the third are ignored.
        String[] parts = text.split(separator);
        for (int i = 0; i < parts.length && i < 3; i++) {
            String part = parts[i];
            int dot = part.indexOf('.');
            fields[offset + i] = Integer.parseInt(dot >= 0 ? part.substring(0, dot) : part);
        }
    }
}
