/*
 * Searched CASE expression. Its children hold the WHEN clauses in order, optionally followed by
 * the ELSE expression as the last child, and hasElse tells the two layouts apart. Both sql and
 * compile walk the clauses up to the else slot. compile builds paired condition and result calc
 * arrays and picks the calc type with or without an else, while the data type is computed once by
 * CaseWhenTypes and then cached.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CaseWhenSearchCalc;
import kd.bos.algo.sql.tree.calc.CaseWhenSearchWithElseCalc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class CaseWhenSearch extends Expr
{
    private DataType dataType;
    /**
     * Set only by the else constructor; when true, the last child is the else expression, not a
     * clause.
     */
    boolean hasElse;
    private CaseWhenClause[] whenClauses;

    public CaseWhenSearch(Optional<NodeLocation> location, CaseWhenClause[] whenClauses) {
        // Every clause slot accepts any input type.
        super(location, whenClauses, repeatDataTypes(AnyType.instance, whenClauses.length));
        this.whenClauses = whenClauses;
    }

    public CaseWhenSearch(Optional<NodeLocation> location, CaseWhenClause[] whenClauses, Expr elseExpr) {
        // The else expression follows the clauses, so there are clauses plus one children and
        // input types.
        super(location, concatExprs(whenClauses, elseExpr), repeatDataTypes(AnyType.instance, whenClauses.length + 1));
        this.whenClauses = whenClauses;
        hasElse = true;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitCaseWhenSearch(this, context);
    }

    @Override
    public DataType getDataType() {
        // Lazy cache; if guessDataType returns null, it is computed again on the next call.
        if (dataType == null) {
            dataType = CaseWhenTypes.guessDataType(this, whenClauses, hasElse);
        }
        return dataType;
    }

    @Override
    public String sql() {
        String sql = "CASE ";
        // Stops before the else slot; for example, two clauses plus an else give three children
        // and render as "CASE  WHEN a THEN b WHEN c THEN d ELSE e END".
        int length = hasElse ? children.length - 1 : children.length;
        for (int i = 0; i < length; ++i) {
            sql += " " + children[i].sql();
        }
        if (hasElse) {
            sql += " ELSE " + children[children.length - 1].sql();
        }
        sql += " END";
        return sql;
    }

    public boolean hasElse() {
        return hasElse;
    }

    @Override
    public Calc compile(CompileContext context) {
        // Same bound as in sql; every child before it is cast to CaseWhenClause.
        int length = hasElse ? children.length - 1 : children.length;
        // Index i in both arrays belongs to the same clause, so conditions and results stay paired
        // in clause order.
        Calc[] conditionCalcs = new Calc[length], resultCalcs = new Calc[length];
        for (int i = 0; i < length; ++i) {
            CaseWhenClause clause = (CaseWhenClause)children[i];
            conditionCalcs[i] = clause.getConditionExpr().compile(context);
            resultCalcs[i] = clause.getResultExpr().compile(context);
        }
        if (hasElse) {
            // The else calc is compiled after all clause calcs and passed separately from the
            // arrays.
            Calc elseCalc = children[children.length - 1].compile(context);
            return new CaseWhenSearchWithElseCalc(conditionCalcs, resultCalcs, elseCalc);
        } else {
            return new CaseWhenSearchCalc(conditionCalcs, resultCalcs);
        }

    }
}
