/*
 * Walks a parsed SQL expression tree depth-first and rebuilds its text inside one
 * PropertySegExpress, in the order nodes are reached. Column references are recorded as properties
 * through appendProperty, while keywords, operators, punctuation and leaf literals are recorded as
 * plain strings, so the result keeps property segments apart from the surrounding text. Each visit
 * method writes its own tokens and calls accept on its children at the right point, so output
 * order follows the tree, and return values are ignored. The builder is created with the visitor
 * and never cleared, so a second visit on the same instance appends to the first result.
 */
package kd.bos.orm.query.oql.g.visitor;

import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.BinaryOperator;
import kd.bos.algo.sql.tree.CaseWhenClause;
import kd.bos.algo.sql.tree.CaseWhenSearch;
import kd.bos.algo.sql.tree.CaseWhenSimple;
import kd.bos.algo.sql.tree.Cast;
import kd.bos.algo.sql.tree.Concat;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.algo.sql.tree.In;
import kd.bos.algo.sql.tree.IsNotNull;
import kd.bos.algo.sql.tree.IsNull;
import kd.bos.algo.sql.tree.Not;
import kd.bos.algo.sql.tree.SortOrder;
import kd.bos.algo.sql.tree.UnaryMinus;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.algo.sql.tree.agg.AggExpr;
import kd.bos.orm.query.multi.PropertySegExpress;

/**
 * 分析属性表达式的访问者，将表达式按顺序写入属性段表达式
 *
 */
public class ParsePropertyVisitor extends ExprVisitor<Object> {
    /**
     * Accumulates every fragment written by all visits of this instance; nothing resets it.
     */
    private PropertySegExpress pse = new PropertySegExpress();

    /**
     * Returns the live builder held in the field, so read it only after the visit has finished.
     */
    public PropertySegExpress getPropertySegExpress() {
        return pse;
    }

    /**
     * Routes a column reference into the builder as a property segment instead of plain text.
     */
    private void appendProperty(String fullPropertyName) {
        pse.appendProperty(fullPropertyName);
    }

    /**
     * Fallback for node types without a dedicated visit method: a leaf such as a literal is copied
     * as its SQL text and that text is returned, while any node with children fails with
     * UnsupportedOperationException naming its class, since its children would otherwise be
     * dropped.
     */
    @Override
    public Object defaultVisit(Expr exp, Object context) {
        if (exp.getChildrenCount() == 0) {
            pse.appendString(exp.sql());
            return exp.sql();
        }
        throw new UnsupportedOperationException("未处理表达式对象：" + exp.getClass().getSimpleName());
    }

    public Object visitBinaryOperator(BinaryOperator exp, Object context) {
        // Parentheses wrap this operator's whole output only when an operand has more than one
        // child; for x = 1 both operands are leaves, so the text is just x = 1, and an operand
        // with a single child such as NOT y does not add them.
        boolean b = exp.getChild(0).getChildrenCount() > 1 || exp.getChild(1).getChildrenCount() > 1;
        if (b) {
            pse.appendString("(");
        }
        exp.getChild(0).accept(this, context);
        // The operator is padded with one space on each side.
        pse.appendString(" ").appendString(exp.getOperator()).appendString(" ");
        exp.getChild(1).accept(this, context);
        if (b) {
            pse.appendString(")");
        }
        return null;
    }

    /**
     * Emits CONCAT(a,b,...) with commas between arguments and none before the first.
     */
    public Object visitConcat(Concat exp, Object context) {
        Expr[] cols = exp.getChildren().toArray(new Expr[0]);
        pse.appendString("CONCAT(");
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                pse.appendString(",");
            }
            cols[i].accept(this, context);
        }
        pse.appendString(")");
        return null;
    }

    /**
     * Writes the items comma-separated with no enclosing brackets; the surrounding node supplies
     * any.
     */
    public Object visitExprList(ExprList exp, Object context) {
        Expr[] list = exp.getChildren().toArray(new Expr[0]);
        for (int i = 0; i < list.length; i++) {
            if (i > 0) {
                pse.appendString(",");
            }
            list[i].accept(this, context);
        }
        return null;
    }

    /**
     * Child 0 is the tested value and the remaining children are the candidates, so children [x,
     * 1, 2] give x IN (1,2); there must be at least one child because child 0 is read
     * unconditionally.
     */
    public Object visitIn(In exp, Object context) {
        Expr[] list = exp.getChildren().toArray(new Expr[0]);
        list[0].accept(this, context);
        pse.appendString(" IN (");
        // Starts at 1 to skip the tested value, and the comma check uses i > 1 so no comma
        // precedes the first candidate.
        for (int i = 1; i < list.length; i++) {
            if (i > 1) {
                pse.appendString(",");
            }
            list[i].accept(this, context);
        }
        pse.appendString(")");
        return null;
    }

    /**
     * Column references are the only nodes stored as properties, and their sql() text is passed
     * whole.
     */
    public Object visitUnresolvedAttribute(UnresolvedAttribute exp, Object context) {
        appendProperty(exp.sql());
        return null;
    }

    /**
     * The alias is written after its expression, so price with alias p gives price AS p.
     */
    public Object visitAlias(Alias exp, Object context) {
        exp.getChild().accept(this, context);
        pse.appendString(" AS ").appendString(exp.getAlias());
        return null;
    }

    /**
     * Uses a comma form, CAST(expr,TYPE), taking TYPE from the data type's name.
     */
    public Object visitCast(Cast exp, Object context) {
        pse.appendString("CAST(");
        exp.getChild().accept(this, context);
        pse.appendString(",");
        pse.appendString(exp.getDataType().getName());
        pse.appendString(")");
        return null;
    }

    public Object visitIsNotNull(IsNotNull exp, Object context) {
        exp.getChild().accept(this, context);
        pse.appendString(" IS NOT NULL");
        return null;
    }

    public Object visitIsNull(IsNull exp, Object context) {
        exp.getChild().accept(this, context);
        pse.appendString(" IS NULL");
        return null;
    }

    public Object visitNot(Not exp, Object context) {
        pse.appendString("NOT ");
        exp.getChild().accept(this, context);
        return null;
    }

    /**
     * Appends the direction enum's name after the sorted expression, separated by one space.
     */
    public Object visitSortOrder(SortOrder exp, Object context) {
        exp.getChild().accept(this, context);
        pse.appendString(" ").appendString(exp.getSortDirect().name());
        return null;
    }

    public Object visitUnaryMinus(UnaryMinus exp, Object context) {
        pse.appendString("-");
        exp.getChild().accept(this, context);
        return null;
    }

    /**
     * Renders name(args) with the function name as given; a distinct call places DISTINCT inside
     * the parentheses before the first argument.
     */
    public Object visitUnresolvedFuncall(UnresolvedFuncall exp, Object context) {
        pse.appendString(exp.getName());
        pse.appendString("(");
        if (exp.isDistinct()) {
            pse.appendString("DISTINCT ");
        }
        Expr[] list = exp.getChildren().toArray(new Expr[0]);
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (i > 0) {
                    pse.appendString(",");
                }
                list[i].accept(this, context);
            }
        }
        pse.appendString(")");
        return null;
    }

    /**
     * An aggregate has a single child, so the output is func(child) with no argument separator.
     */
    public Object visitAggExpr(AggExpr exp, Object context) {
        pse.appendString(exp.getFunc() + "(");
        exp.getChild().accept(this, context);
        pse.appendString(")");
        return null;
    }

    /**
     * Simple CASE: child 0 is the compared operand, written right after CASE and before the WHEN
     * clauses.
     */
    public Object visitCaseWhenSimple(CaseWhenSimple caseWhenSimple, Object context) {
        boolean hasElse = caseWhenSimple.hasElse();
        Expr[] children = caseWhenSimple.getChildren().toArray(new Expr[caseWhenSimple.getChildren().size()]);
        pse.appendString("CASE ");
        children[0].accept(this, context);
        // children: case expression, WHEN clauses, optional ELSE expression
        int length = hasElse ? children.length - 2 : children.length - 1;
        // Only WHEN clauses are visited here: with an ELSE and four children, length is 2, so
        // children 1 and 2 are clauses and child 3 is the ELSE result.
        for (int i = 0; i < length; i++) {
            children[i + 1].accept(this, context);
        }
        if (hasElse) {
            pse.appendString(" ELSE ");
            children[children.length - 1].accept(this, context);
        }
        pse.appendString(" END");
        return null;
    }

    /**
     * Searched CASE has no operand, so clauses start at child 0, and each clause writes its own
     * leading space before WHEN.
     */
    public Object visitCaseWhenSearch(CaseWhenSearch caseWhenSearch, Object context) {
        boolean hasElse = caseWhenSearch.hasElse();
        Expr[] children = caseWhenSearch.getChildren().toArray(new Expr[caseWhenSearch.getChildren().size()]);
        pse.appendString("CASE");
        // With an ELSE the last child is kept out of the loop: three children give length 2,
        // clauses at 0 and 1, and the ELSE result at 2.
        int length = hasElse ? children.length - 1 : children.length;
        for (int i = 0; i < length; i++) {
            children[i].accept(this, context);
        }
        if (hasElse) {
            pse.appendString(" ELSE ");
            children[children.length - 1].accept(this, context);
        }
        pse.appendString(" END");
        return null;
    }

    /**
     * Child 0 is the condition and child 1 the result; the leading space lets a clause follow CASE
     * or a previous THEN value directly.
     */
    public Object visitCaseWhenClause(CaseWhenClause caseWhenClause, Object context) {
        pse.appendString(" WHEN ");
        caseWhenClause.getChild(0).accept(this, context);
        pse.appendString(" THEN ");
        caseWhenClause.getChild(1).accept(this, context);
        return null;
    }
}
