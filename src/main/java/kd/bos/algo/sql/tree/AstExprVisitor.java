/*
 * Visitor over expression nodes in which every default forwards to the method for the node's more
 * general category, ending at visitExpr, which returns null. An implementation overrides only the
 * levels it needs and all other nodes fall through the chain. For example, visitLike goes to
 * visitStringComparison, visitBinaryComparison, visitBinaryOperator, visitBinaryExpr and finally
 * visitExpr.
 */
package kd.bos.algo.sql.tree;

import kd.bos.algo.sql.tree.agg.AggExpr;
import kd.bos.algo.sql.tree.agg.AggWithPropertyExpr;
import kd.bos.algo.sql.tree.agg.AvgExpr;
import kd.bos.algo.sql.tree.agg.CountExpr;
import kd.bos.algo.sql.tree.agg.MaxExpr;
import kd.bos.algo.sql.tree.agg.MaxPExpr;
import kd.bos.algo.sql.tree.agg.MinExpr;
import kd.bos.algo.sql.tree.agg.MinPExpr;
import kd.bos.algo.sql.tree.agg.SumExpr;
import kd.bos.algo.sql.tree.bind.BindRef;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.bind.RelationRef;
import kd.bos.algo.sql.tree.star.RelationAllColumn;

public interface AstExprVisitor<R, C> {
    /**
     * Root of every chain; returning null means an unhandled node yields null unless this is
     * overridden.
     */
    default R visitExpr(Expr node, C context) {
        return null;
    }
    /**
     * Bound references are handled as leaves, so column and relation references reach
     * visitLeafExpr unless visitBindRef is overridden.
     */
    default R visitBindRef(BindRef<?> node, C context) {
        return visitLeafExpr(node, context);
    }
    default R visitColumnRef(ColumnRef node, C context) {
        return visitBindRef(node, context);
    }
    default R visitRelationRef(RelationRef node, C context) {
        return visitBindRef(node, context);
    }
    /**
     * Each arithmetic operator funnels through visitBinaryArithmetic, so one override there covers
     * add, divide, multiply, remainder and subtract.
     */
    default R visitAdd(Add node, C context) {
        return visitBinaryArithmetic(node, context);
    }
    default R visitAlias(Alias node, C context) {
        return visitUnaryExpr(node, context);
    }
    default R visitAnd(And node, C context) {
        return visitBinaryOperator(node, context);
    }
    default R visitAttribute(Attribute node, C context) {
        return visitLeafExpr(node, context);
    }
    default R visitBinaryArithmetic(BinaryArithmetic node, C context) {
        return visitBinaryOperator(node, context);
    }
    /**
     * Comparisons, including string comparisons and Like, share visitBinaryComparison before
     * reaching the general binary operator.
     */
    default R visitBinaryComparison(BinaryComparison node, C context) {
        return visitBinaryOperator(node, context);
    }
    default R visitBinaryExpr(BinaryExpr node, C context) {
        return visitExpr(node, context);
    }
    default R visitBinaryOperator(BinaryOperator node, C context) {
        return visitBinaryExpr(node, context);
    }
    default R visitCast(Cast node, C context) {
        return visitUnaryExpr(node, context);
    }
    default R visitDivide(Divide node, C context) {
        return visitBinaryArithmetic(node, context);
    }
    default R visitEqual(Equal node, C context) {
        return visitBinaryComparison(node, context);
    }
    /**
     * An expression list goes straight to visitExpr, skipping the leaf, unary and binary levels.
     */
    default R visitExprList(ExprList node, C context) {
        return visitExpr(node, context);
    }
    default R visitGT(GT node, C context) {
        return visitBinaryComparison(node, context);
    }
    default R visitGTE(GTE node, C context) {
        return visitBinaryComparison(node, context);
    }
    /**
     * In is not routed through the binary levels, even though it compares values.
     */
    default R visitIn(In node, C context) {
        return visitExpr(node, context);
    }
    default R visitIsNotNull(IsNotNull node, C context) {
        return visitUnaryExpr(node, context);
    }
    default R visitIsNull(IsNull node, C context) {
        return visitUnaryExpr(node, context);
    }
    /**
     * Literals, attributes, question marks and parameters all converge here.
     */
    default R visitLeafExpr(LeafExpr node, C context) {
        return visitExpr(node, context);
    }
    default R visitLike(Like node, C context) {
        return visitStringComparison(node, context);
    }
    default R visitLiteral(Literal node, C context) {
        return visitLeafExpr(node, context);
    }
    default R visitLT(LT node, C context) {
        return visitBinaryComparison(node, context);
    }
    default R visitLTE(LTE node, C context) {
        return visitBinaryComparison(node, context);
    }
    default R visitMultiply(Multiply node, C context) {
        return visitBinaryArithmetic(node, context);
    }
    default R visitNot(Not node, C context) {
        return visitUnaryExpr(node, context);
    }
    default R visitNotEqual(NotEqual node, C context) {
        return visitBinaryComparison(node, context);
    }
    default R visitOr(Or node, C context) {
        return visitBinaryOperator(node, context);
    }
    default R visitRemainder(Remainder node, C context) {
        return visitBinaryArithmetic(node, context);
    }
    /**
     * A sort order is treated as a unary wrapper around the expression being sorted.
     */
    default R visitSortOrder(SortOrder node, C context) {
        return visitUnaryExpr(node, context);
    }
    /**
     * String concatenation is a binary operator but not arithmetic, so overriding
     * visitBinaryArithmetic does not reach it.
     */
    default R visitStringAdd(StringAdd node, C context) {
        return visitBinaryOperator(node, context);
    }
    default R visitStringComparison(StringComparison node, C context) {
        return visitBinaryComparison(node, context);
    }
    default R visitSubstract(Substract node, C context) {
        return visitBinaryArithmetic(node, context);
    }
    default R visitUnaryExpr(UnaryExpr node, C context) {
        return visitExpr(node, context);
    }
    default R visitUnaryMinus(UnaryMinus node, C context) {
        return visitUnaryExpr(node, context);
    }
    /**
     * Unresolved names and stars are attributes, so they also end at visitLeafExpr.
     */
    default R visitUnresolvedAttribute(UnresolvedAttribute node, C context) {
        return visitAttribute(node, context);
    }
    default R visitUnresolvedStar(UnresolvedStar node, C context) {
        return visitAttribute(node, context);
    }
    /**
     * An unresolved function call has its own branch straight to visitExpr.
     */
    default R visitUnresolvedFuncall(UnresolvedFuncall node, C context) {
        return visitExpr(node, context);
    }
    default R visitQuestion(Question node, C context) {
        return visitLeafExpr(node, context);
    }
    default R visitParameter(Parameter node, C context) {
        return visitLeafExpr(node, context);
    }


    /**
     * Aggregates are unary over their argument; every specific aggregate below forwards here
     * first.
     */
    default R visitAggExpr(AggExpr node, C context) {
        return visitUnaryExpr(node, context);
    }

    default R visitSumExpr(SumExpr node, C context) {
        return visitAggExpr(node, context);
    }
    default R visitMaxExpr(MaxExpr node, C context) {
        return visitAggExpr(node, context);
    }
    default R visitMinExpr(MinExpr node, C context) {
        return visitAggExpr(node, context);
    }
    default R visitAvgExpr(AvgExpr node, C context) {
        return visitAggExpr(node, context);
    }
    default R visitCountExpr(CountExpr node, C context) {
        return visitAggExpr(node, context);
    }

    /**
     * A WHEN/THEN pair is visited as a binary expression of condition and result.
     */
    default R visitCaseWhenClause(CaseWhenClause caseWhenClause, C context) {
        return visitBinaryExpr(caseWhenClause, context);
    }

    /**
     * Both CASE forms go directly to visitExpr rather than through the clause handler.
     */
    default R visitCaseWhenSearch(CaseWhenSearch caseWhenSearch, C context) {
        return visitExpr(caseWhenSearch, context);
    }

    default R visitCaseWhenSimple(CaseWhenSimple caseWhenSimple, C context) {
        return visitExpr(caseWhenSimple, context);
    }

    default R visitRelationAllColumn(RelationAllColumn relationAllColumn, C context) {
        return visitExpr(relationAllColumn, context);
    }

    /**
     * Aggregates that carry an extra property are binary, not unary, so they bypass visitAggExpr.
     */
    default R visitAggWithPropertyExpr(AggWithPropertyExpr aggWithPropertyExpr, C context) {
        return visitBinaryExpr(aggWithPropertyExpr, context);
    }

    default R visitMaxPExpr(MaxPExpr maxPExpr, C context) {
        return visitAggWithPropertyExpr(maxPExpr, context);
    }

    default R visitMinPExpr(MinPExpr minPExpr, C context) {
        return visitAggWithPropertyExpr(minPExpr, context);
    }
}
