package kd.bos.ksql.formater;

import java.util.Iterator;
import java.util.List;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.parser.Token;

/**
 * MySQL-specific formatter; the members shown rewrite KSQL pseudo columns to MySQL catalog column
 * names and move window ordering onto the enclosing select.
 */
public class MySQLFormater extends SQLFormater {

    // Maps KSQL pseudo columns in the select list to their MySQL catalog column names.
    private void formatSelectColumnList(SqlSelect x, boolean existTable, boolean existIndex, boolean existConst)
            throws FormaterException {
        List<SqlSelectItem> selectList = x.selectList;
        boolean bf = false;
        // The three flags start false on every call, whatever values were passed in.
        existTable = false;
        existIndex = false;
        existConst = false;
        // An empty select list appends nothing to the buffer.
        for (Iterator itor = selectList.iterator(); itor.hasNext(); ) {
            SqlSelectItem i = (SqlSelectItem) itor.next();
            // A separator goes before every item except the first.
            if (bf) {
                buffer.append(", ");
            }
            // An exact class match is used, so subclasses of SqlIdentifierExpr never take these
            // branches.
            if (i.expr.getClass() == SqlIdentifierExpr.class) {
                // An unaliased pseudo column is given its own KSQL name as alias, so the result
                // column keeps the KSQL name after the expression is swapped for the MySQL one.
                // This writes into the select item, and the item then takes the aliased path
                // further down. An alias that is an empty string is left untouched here.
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
                // Only direct identifier arguments of an aggregate are rewritten, and they are
                // changed in place in the tree. Nested expressions inside the arguments are not
                // visited.
                List TparamList = ((SqlAggregateExpr) i.expr).paramList;
                Iterator paramListItor = TparamList.iterator();
                while (paramListItor.hasNext()) {
                    SqlExpr paramItem = (SqlExpr) paramListItor.next();
                    if (paramItem.getClass() == SqlIdentifierExpr.class) {
                        // Matching ignores case, as it does everywhere in this method.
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
            // An identifier reaches the pseudo-column branches below only when its alias is an
            // empty string. A null alias on a pseudo column was already replaced above.
            if (i.alias == null || i.alias.length() == 0) {
                if (i.expr.getClass() == SqlIdentifierExpr.class) {
                    if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        // A new identifier is formatted so that the select item keeps its KSQL
                        // name. INDNAME comes out as INDEX_NAME here but as NAME inside an
                        // aggregate.
                        SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                        TexprItem.value = "COLUMN_NAME";
                        formatExpr(TexprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                        TexprItem.value = "DATA_DEFAULT";
                        formatExpr(TexprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                        TexprItem.value = "ISNULLABLE";
                        formatExpr(TexprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                        SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                        TexprItem.value = "TABLE_NAME";
                        formatExpr(TexprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                        SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                        TexprItem.value = "TABLE_NAME";
                        formatExpr(TexprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                        SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                        TexprItem.value = "INDEX_NAME";
                        formatExpr(TexprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                        TexprItem.value = "CONSTRAINT_NAME";
                        formatExpr(TexprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                        TexprItem.value = "TABLE_NAME";
                        formatExpr(TexprItem, false);
                    } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                        TexprItem.value = "CASE CONSTRAINT_TYPE WHEN 'PK' THEN 'P' WHEN 'UQ' THEN 'U' ELSE CONSTRAINT_TYPE END";
                        formatExpr(TexprItem, false);
                    } else {
                        // Ordinary columns are formatted as they are.
                        formatExpr(i.expr, false);
                    }
                } else {
                    formatExpr(i.expr, false);
                }
            } else if (i.expr.getClass() == SqlIdentifierExpr.class) {
                if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                    // For example, an unaliased KSQL_COL_NAME item comes out as COLUMN_NAME
                    // followed by a space and the token's value in lower case.
                    SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                    TexprItem.value = "COLUMN_NAME";
                    formatExpr(TexprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                    SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                    TexprItem.value = "DATA_DEFAULT";
                    formatExpr(TexprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                    SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                    TexprItem.value = "TABLE_NAME";
                    formatExpr(TexprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                    SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                    TexprItem.value = "ISNULLABLE";
                    formatExpr(TexprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                    SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                    existTable = true;
                    TexprItem.value = "TABLE_NAME";
                    formatExpr(TexprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                    SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                    existIndex = true;
                    TexprItem.value = "INDEX_NAME";
                    formatExpr(TexprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                    SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                    existConst = true;
                    TexprItem.value = "CONSTRAINT_NAME";
                    formatExpr(TexprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                    SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                    existConst = true;
                    TexprItem.value = "TABLE_NAME";
                    formatExpr(TexprItem, true);
                } else if (((SqlIdentifierExpr) i.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                    SqlIdentifierExpr TexprItem = new SqlIdentifierExpr();
                    existConst = true;
                    TexprItem.value = "CASE CONSTRAINT_TYPE WHEN 'PK' THEN 'P' WHEN 'UQ' THEN 'U' ELSE CONSTRAINT_TYPE END";
                    formatExpr(TexprItem, true);
                } else {
                    formatExpr(i.expr, true);
                }
            } else {
                formatExpr(i.expr, true);
            }
            // The alias follows the expression after a single space, without AS, and is always
            // lower-cased.
            if (i.alias != null && i.alias.length() != 0) {
                buffer.append(" ");
                buffer.append(i.alias.toLowerCase());
            }
            // This is set after the first item is written, so every later item gets a leading
            // comma.
            bf = true;
        }
    }

    /**
     * Moves a window function's ordering to the enclosing query. Without an OVER clause nothing
     * changes.
     */
    private void FormatRowNumberExpr(SqlAggregateExpr x, SqlSelect select, int selectListCount) {
        if (x.hasOver()) {
            List<SqlOrderByItem> orderByItemList = x.overExpr.orderBy;
            for (SqlOrderByItem itme : orderByItemList) {
                // The items are appended after any ORDER BY entries the select already has. The
                // same item objects are shared with the OVER clause rather than copied.
                select.orderBy.add(itme);
            }
        }
    }
}
