/*
 * Splits one statement into the statements to run. route lexes the SQL once, picks the sharded
 * main table, and reads each sharding field's value from the token list through whereValueAt or
 * insertValueAt, items and value. It then copies the SQL once per target table with the table's
 * name tokens replaced.
 */
package kd.bos.xdb.sharding.sql;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.SqlParameter;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.Token;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtXDB;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

/**
 * Routes a KSQL select, insert, update or delete on a sharded main table (the first one it names)
 * to its physical tables: to the one the config routes to when every sharding field has a value
 * (an insert's value, or "field = value" in a WHERE without OR), else to every physical table of
 * the table manager (not for an insert). Other statements, and dialect SQL, stay as they are.
 */
public class SQLRouter {

    /**
     * Marks a value that could not be read; it is a distinct object, so a null parameter still
     * counts as a known value.
     */
    private static final Object UNKNOWN = new Object();

    public static List<SQLInfo> route(ExtContext ctx, String sql, Object[] params) throws SQLException {
        SQLInfo self = new SQLInfo(sql, params);
        ShardingConfigProvider provider = XDBConfig.getShardingConfigProvider();
        if (!XDBConfig.get().isEnableSharding() || provider == null || provider.getConfigs().isEmpty()
                || sql.trim().startsWith("/*dialect*/")) {
            return Collections.singletonList(self);
        }
        List<Token> tokens = new ArrayList<>();
        try {
            Lexer lexer = new Lexer(sql);
            // Every helper below works on indexes into this token list and on each token's pos
            // offset into sql.
            for (Token t = lexer.next(); t.type != Token.EOF; t = lexer.next()) {
                tokens.add(t);
            }
        } catch (ParserException e) {
            throw new SQLException(e.getMessage(), e);
        }
        MainTableConfig config = null;
        // Only the first enabled main-table config counts; children or disabled configs are passed
        // over, and names are bracket-stripped before lookup.
        for (Token t : tokens) {
            ShardingConfig sc = t.type == Token.IDENTIFIER ? provider.getConfig(unwrap(t.value)) : null;
            if (sc instanceof MainTableConfig && sc.isEnabled()) {
                config = (MainTableConfig) sc;
                break;
            }
        }
        // An empty token list gives an empty command, so the statement is left alone.
        String cmd = tokens.isEmpty() ? "" : tokens.get(0).value;
        if (config == null || !(cmd.equals("SELECT") || cmd.equals("INSERT") || cmd.equals("UPDATE") || cmd.equals("DELETE"))) {
            return Collections.singletonList(self);
        }
        String[] fields = config.getShardingFields();
        Object[] values = new Object[fields.length];
        // The loop stops at the first UNKNOWN, leaving values null. Example: fields {fa, fb},
        // "WHERE fa = ? AND fb = 7" and params {"x"} give {"x", 7L}.
        for (int i = 0; i < fields.length && values != null; i++) {
            values[i] = value(tokens, cmd.equals("INSERT") ? insertValueAt(tokens, fields[i]) : whereValueAt(tokens, fields[i]), params);
            values = values[i] == UNKNOWN ? null : values;
        }
        List<String> tables;
        if (values != null) {
            tables = Collections.singletonList(config.route(values));
        } else if (cmd.equals("INSERT")) {
            return Collections.singletonList(self);
        } else {
            String table = config.getTable();
            try {
                // TableManager takes its connection from ExtContext.current() and caches the list
                // per table.
                tables = ExtXDB.call(ctx, () -> XDBConfig.getTableManager().getShardingTables(table));
            } catch (Exception e) {
                throw ExceptionUtil.asRuntimeException(e);
            }
        }
        List<SQLInfo> ret = new ArrayList<>(tables.size());
        for (String table : tables) {
            StringBuilder s = new StringBuilder(sql);
            // Replacing from the last token backwards keeps each earlier token's pos valid after a
            // later replacement changes the length.
            for (int i = tokens.size() - 1; i >= 0; i--) {
                Token t = tokens.get(i);
                if (t.type == Token.IDENTIFIER && unwrap(t.value).equalsIgnoreCase(config.getTable())) {
                    s.replace(t.pos, t.pos + t.getOrgValue().length(), table);
                }
            }
            ret.add(new SQLInfo(s.toString(), params));
        }
        return ret.isEmpty() ? Collections.singletonList(self) : ret;
    }

    /**
     * The token after "field =" at the WHERE's own bracket depth, -1 when there is none or the WHERE
     * has an OR.
     */
    private static int whereValueAt(List<Token> tokens, String field) {
        int depth = 0;
        int whereDepth = -1;
        int at = -1;
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            // Tracks bracket depth, so conditions inside brackets or subqueries are ignored.
            // Example: "WHERE (a = 1 OR b = 2) AND f = ?" skips the OR at depth 1 and finds f at
            // depth 0.
            depth += t.isPunctuation("(") ? 1 : t.isPunctuation(")") ? -1 : 0;
            if (whereDepth < 0 && t.is("WHERE")) {
                whereDepth = depth;
            } else if (depth == whereDepth && t.is("OR")) {
                return -1;
            } else if (depth == whereDepth && at < 0 && t.is(field) && i + 2 < tokens.size() && tokens.get(i + 1).isPunctuation("=")) {
                at = i + 2;
            }
        }
        return at;
    }

    /**
     * The token in VALUES (...) at the place of field in the column list, -1 when there is none.
     */
    private static int insertValueAt(List<Token> tokens, String field) {
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).is("VALUES") && i + 1 < tokens.size()) {
                // The first bracketed list is taken as the columns and the list after VALUES as
                // the row, paired by position. Example: "(fa, fid) VALUES (?, 5)" with fid gives
                // the index of 5.
                List<Integer> columns = items(tokens, 0);
                List<Integer> values = items(tokens, i + 1);
                for (int c = 0; c < columns.size() && c < values.size(); c++) {
                    if (tokens.get(columns.get(c)).is(field)) {
                        return values.get(c);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * The first token of each item of the first bracketed list from tokens[from].
     */
    private static List<Integer> items(List<Token> tokens, int from) {
        List<Integer> ret = new ArrayList<>();
        int depth = 0;
        for (int i = from; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            // An item starts after the opening bracket and after each depth-1 comma. Example: "(a,
            // f(b, c), d)" gives a, f and d.
            if (t.isPunctuation("(") && ++depth == 1 || depth == 1 && t.isPunctuation(",")) {
                ret.add(i + 1);
            } else if (t.isPunctuation(")") && --depth == 0) {
                break;
            }
        }
        return ret;
    }

    /**
     * The value of a single "?" or literal ending its item, else UNKNOWN.
     */
    private static Object value(List<Token> tokens, int at, Object[] params) {
        // The value must be one whole token followed by a comma, a closing bracket, a keyword or
        // the end, so "f = ? + 1" gives UNKNOWN.
        Token next = at >= 0 && at + 1 < tokens.size() ? tokens.get(at + 1) : null;
        if (at < 0 || !(next == null || next.isPunctuation(",") || next.isPunctuation(")") || next.type == Token.KEYWORD)) {
            return UNKNOWN;
        }
        Token t = tokens.get(at);
        if (t.isPunctuation("?")) {
            int n = 0;
            // Counting earlier "?" gives the 0-based index: the third "?" reads params[2].
            for (int i = 0; i < at; i++) {
                n += tokens.get(i).isPunctuation("?") ? 1 : 0;
            }
            Object v = params != null && n < params.length ? params[n] : UNKNOWN;
            return v instanceof SqlParameter ? ((SqlParameter) v).getValue() : v;
        }
        switch (t.type) {
        // Any other token, such as a name or function, is UNKNOWN.
        case Token.INT:
            return Long.valueOf(t.value);
        case Token.FLOAT:
            return new BigDecimal(t.value);
        case Token.CHAR:
        case Token.NCHAR:
            return t.value.replace("''", "'");
        default:
            return UNKNOWN;
        }
    }

    /**
     * Strips one pair of square brackets and trims inside, so [t_order] and t_order match alike.
     */
    private static String unwrap(String name) {
        return name.charAt(0) == '[' ? name.substring(1, name.length() - 1).trim() : name;
    }
}
