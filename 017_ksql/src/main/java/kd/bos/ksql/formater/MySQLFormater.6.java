package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.util.UUTN;

public class MySQLFormater extends SQLFormater {

    /**
     * Returns true when the name is one of the listed math functions and the SQL was written.
     * Returns false, with nothing appended, for any other name so the caller can try other
     * mappings. A recognised name with the wrong argument count throws FormaterException.
     */
    private boolean formatMathFunc(String methodNameI, SqlMethodInvokeExpr expr) throws FormaterException {
        // Names are matched exactly and case-sensitively with compareTo, so only these upper-case
        // spellings are recognised.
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
            // Needs at least one argument. Arguments are written comma-separated in their original
            // order.
            if (expr.parameters.size() > 0) {
                this.buffer.append("GREATEAST(");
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
            // PI takes no arguments; it is always written as PI().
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
            // RAND takes zero or one argument. A single argument is passed through unchanged.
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
            // ROUND accepts one or two arguments and keeps the form it was given.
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
     * A few operator codes are rewritten to function form or fixed text before the generic path
     * runs. Those branches return early and never apply appendBrace, except 13 and 41, which
     * always add their own parentheses.
     */
    protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
        if (expr.operator == 21) {
            this.buffer.append("MOD(");
            this.formatExpr(expr.left);
            this.buffer.append(", ");
            this.formatExpr(expr.right);
            this.buffer.append(")");

            return;
        } else if (expr.operator == 42) {
            this.buffer.append("CONCAT(");
            this.formatExpr(expr.left);
            this.buffer.append(", ");
            this.formatExpr(expr.right);
            this.buffer.append(")");

            return;
        } else if (expr.operator == 13) {
            this.buffer.append("(");
            this.formatExpr(expr.left);
            this.buffer.append(" IS NULL)");
            return;
        } else if (expr.operator == 41) {
            this.buffer.append("(");
            this.formatExpr(expr.left);
            this.buffer.append(" IS NOT NULL)");
            return;
        } else if (expr.operator == 0) {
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
                // Function names are compared with equals, so only these exact upper-case
                // spellings trigger CONCAT.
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

            // Only one level of nesting is inspected. For (x + 'a') + y the left child has a
            // literal, so the outer expression becomes CONCAT. A literal buried deeper does not
            // count.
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

        if (expr.operator == 8) {
            // With appendBrace set, one pair of parentheses surrounds the whole flattened chain,
            // not each OR.
            if (appendBrace) {
                this.buffer.append("(");
            }

            // Chained ORs are flattened iteratively; pending right operands wait on the list
            List list = new ArrayList();

            // Chained ORs are walked with an explicit stack instead of recursion. Each left-nested
            // OR pushes its right operand and descends left. For ((a OR b) OR c): c is pushed, "a
            // OR " is written, then b, then c is popped after " OR ", giving "a OR b OR c" in
            // source order.
            for (SqlExpr sqlExpr = expr; sqlExpr != null || !list.isEmpty(); ) {
                while (sqlExpr != null) {
                    if (!(sqlExpr instanceof SqlBinaryOpExpr)) {
                        this.formatExpr(sqlExpr);
                        sqlExpr = null;
                        continue;
                    }

                    SqlBinaryOpExpr sqlBExpr = (SqlBinaryOpExpr) sqlExpr;
                    if (sqlBExpr.operator == 8) {
                        // Only a left operand that is itself an OR is flattened. Any other
                        // operand, including an OR on the right side, is passed whole to
                        // formatExpr.
                        if (sqlBExpr.left instanceof SqlBinaryOpExpr) {
                            SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) sqlBExpr.left;
                            if (binaryOpLeft.operator == 8) {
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

                // The list is used last-in-first-out, so the most recently deferred right operand
                // is written first. This keeps the left-to-right order of the chain.
                if (!(list.isEmpty())) {
                    this.buffer.append(" OR ");

                    sqlExpr = (SqlExpr) list.remove(list.size() - 1);
                }
            }

            if (appendBrace)
                this.buffer.append(")");

            return;
        }
        if (expr.operator == 10) {
            this.formatExpr(expr.left);
            this.buffer.append(" = ");
            this.formatExpr(expr.right);
            return;
        }
        if (expr.operator == 20) {
            this.formatExpr(expr.left);
            this.buffer.append(".");
            this.formatExpr(expr.right);
            return;
        }
        // Both operands are formatted with the brace flag off, so neither side gains parentheses
        // around ESCAPE.
        if (expr.operator == 43) {
            this.formatExpr(expr.left, false);
            this.buffer.append(" ESCAPE ");
            this.formatExpr(expr.right, false);
            return;
        }
        // An alias given as an identifier or a string literal is written upper-cased and unquoted.
        // Example: x AS 'name' becomes x AS NAME. Any other alias expression is formatted normally
        // below.
        if ((expr.operator == 1) && (expr.right instanceof SqlIdentifierExpr)) {
            this.formatExpr(expr.left);
            this.buffer.append(" AS ");
            String alias = ((SqlIdentifierExpr) expr.right).value.toUpperCase();
            this.buffer.append(alias);
            return;
        }

        if ((expr.operator == 1) && (expr.right instanceof SqlCharExpr)) {
            this.formatExpr(expr.left);
            this.buffer.append(" AS ");
            String alias = ((SqlCharExpr) expr.right).text.toUpperCase();
            this.buffer.append(alias);
            return;
        }

        if ((expr.operator == 1) && (expr.right instanceof SqlNCharExpr)) {
            this.formatExpr(expr.left);
            this.buffer.append(" AS ");
            String alias = ((SqlNCharExpr) expr.right).text.toUpperCase();
            this.buffer.append(alias);
            return;
        }

        if (expr.operator == 1) {
            this.formatExpr(expr.left);
            this.buffer.append(" AS ");
            this.formatExpr(expr.right);
            return;
        }
        // The generic path is: left operand, operator text, right operand, optionally in
        // parentheses. Codes 3, 4, 5, 17 and any unlisted code throw before the right operand is
        // written. Text already written for the left side stays in the buffer.
        if (appendBrace)
            this.buffer.append("(");
        this.formatExpr(expr.left);

        switch (expr.operator) {
            case 0:
                this.buffer.append(" + ");

                break;
            case 1:
                this.buffer.append(" AS ");

                break;
            case 2:
                this.buffer.append(" = ");

                break;
            case 3:
                throw new FormaterException("not support");
            case 4:
                throw new FormaterException("not support");
            case 5:
                throw new FormaterException("not support");
            case 7:
                this.buffer.append(" AND ");

                break;
            case 8:
                this.buffer.append(" OR ");

                break;
            case 9:
                this.buffer.append(" / ");

                break;
            case 10:
                this.buffer.append(" = ");

                break;
            case 11:
                this.buffer.append(" > ");

                break;
            case 12:
                this.buffer.append(" >= ");

                break;
            case 14:
                this.buffer.append(" < ");

                break;
            case 15:
                this.buffer.append(" <= ");

                break;
            case 16:
                this.buffer.append(" <> ");

                break;
            case 17:
                throw new FormaterException("not support");
            case 18:
                this.buffer.append(" LIKE ");
                break;
            case 19:
                this.buffer.append(" >> ");

                break;
            case 20:
                this.buffer.append(".");

                break;
            case 21:
                this.buffer.append(" % ");

                break;
            case 22:
                this.buffer.append(" * ");

                break;
            case 23:
                this.buffer.append(" != ");

                break;
            case 24:
                this.buffer.append(" !< ");

                break;
            case 25:
                this.buffer.append(" !> ");

                break;
            case 26:
                this.buffer.append(" - ");

                break;
            case 27:
                this.buffer.append(" UNION ");
                break;
            case 40:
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
     * Writes CREATE [TEMPORARY] TABLE with columns, then table constraints, then an optional
     * tablespace. The statement is changed in place: a temporary-table prefix is removed from
     * stmt.name, so the caller sees the shortened name afterwards.
     */
    protected void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
        validateCreateTableStmt(stmt);

        this.buffer.append("CREATE");
        // The global-temp check runs first and strips two characters; the plain temp check strips
        // one. Either way the name is emitted after TEMPORARY without its prefix.
        if (UUTN.isGlobalTempTable(stmt.name)) {
            this.buffer.append(" TEMPORARY");
            // stmt.name now holds the prefix-free name for everything below, including the
            // tablespace choice further down.
            stmt.name = stmt.name.substring(2);
        } else if (UUTN.isTempTable(stmt.name)) {
            this.buffer.append(" TEMPORARY");
            stmt.name = stmt.name.substring(1);
        }

        // A name containing a space is wrapped in square brackets; any other name is written bare.
        if (stmt.name.indexOf(" ") >= 0) {
            this.buffer.append(" TABLE [");
            this.buffer.append(stmt.name);
            this.buffer.append("] (");
        } else {
            this.buffer.append(" TABLE ");
            this.buffer.append(stmt.name);
            this.buffer.append(" (");
        }

        // Columns are joined with ", ", and nothing precedes the first. An empty column list gives
        // "()" unless the constraint list writes something.
        boolean flag = false;
        for (Iterator iterator = stmt.columnList.iterator(); iterator.hasNext(); ) {
            if (flag) {
                this.buffer.append(", ");
            }
            SqlColumnDef column = (SqlColumnDef) iterator.next();
            formatColumnDef(column);
            flag = true;
        }

        // Constraints are written inside the column parentheses, after the last column and before
        // the closing ")".
        formatTableConstraintList(stmt.constraintList);
        this.buffer.append(")");

        // A temp tablespace from options takes priority when one is set. Otherwise, or if it is
        // null, the statement's own tablespace is used.
        String ts = null;
        if ((UUTN.isTempTable(stmt.name)) && (this.options != null)) {
            ts = this.options.getTempTableSpace();
        }
        if (ts == null) {
            ts = stmt.tableSpace;
        }
        formatTableSpace(ts);
    }


    /**
     * A null or empty tablespace writes nothing, so the statement ends at ")".
     */
    protected final void formatTableSpace(String tableSpace) {
        if ((tableSpace != null) && (tableSpace.length() > 0))
            this.buffer.append(" TABLESPACE " + tableSpace);
    }

}
