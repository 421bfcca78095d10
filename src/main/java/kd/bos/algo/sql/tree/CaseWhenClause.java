/*
 * One WHEN/THEN pair of a CASE expression, stored as a binary expression with the condition at
 * child 0 and the result at child 1. It is neither typed nor compiled on its own: CaseWhenSearch
 * reads both children, compiles each of them, and works out the type across all clauses.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class CaseWhenClause extends BinaryExpr
{
    /**
     * Input type required of the condition; the same value is passed to the base as child 0's
     * input type.
     */
    private DataType conditionInputType;

    public CaseWhenClause(Optional<NodeLocation> location, Expr condition, Expr result,
            DataType conditionInputType){
        // The result side accepts any type, because the CASE type is worked out over all clauses.
        super(location, condition, result, conditionInputType, AnyType.instance);

        this.conditionInputType = conditionInputType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitCaseWhenClause(this, context);
    }

    public DataType getConditionInputType() {
        return conditionInputType;
    }

    public Expr getConditionExpr() {
        return  children[0];
    }

    public Expr getResultExpr() {
        return  children[1];
    }
    @Override
    public DataType getDataType() {
        return null;
    }

    @Override
    public String sql() {
        return "WHEN " + children[0].sql() + " THEN " + children[1].sql();
    }

    @Override
    public Calc compile(CompileContext context) {
        throw new AlgoException("Don't call me!");
    }
}
