/*
 * Wraps a select-list expression in an Alias so every output column carries a name. Existing Alias
 * nodes pass through, column references take their own alias, aggregates take the alias of the
 * column they aggregate, and FormulaExpr takes its name. Any other shape, or an aggregate whose
 * relevant child is not a plain ColumnRef, throws AlgoException with the expression's SQL text.
 * The shared instance holds no per-call state.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.AlgoException;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.agg.AggExpr;
import kd.bos.algo.sql.tree.agg.AggWithIfExpr;
import kd.bos.algo.sql.tree.agg.AggWithPropertyExpr;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.func.FormulaExpr;

/**
 * 补全所有的列或聚合列expr的别名
 *
 */
public class ColumnAliasTransformer implements Resolver {
	public static ColumnAliasTransformer instance = new ColumnAliasTransformer();
	private String execeptionMessage = "Alias espected for:%s";

	@Override
	public Expr resolve(Expr expr) {
		// Tested first so an already aliased expression is never wrapped a second time.
		if (expr instanceof Alias) {
			return expr;
		} else if (expr instanceof ColumnRef) {
			return resolveColumnRef((ColumnRef)expr);
		}else if(expr instanceof AggExpr) {
			return resolveAggExpr((AggExpr)expr);
		}else if(expr instanceof AggWithPropertyExpr) {
			return resolveAggWithPropertyExpr((AggWithPropertyExpr)expr);
		}else if(expr instanceof AggWithIfExpr) {
			return resolveAggWithIfExpr((AggWithIfExpr)expr);
		}else if(expr instanceof FormulaExpr) {
			return new Alias(expr.getLocation(), expr,((FormulaExpr)expr).getName());
		}
		// Reached by any expression that none of the branches above matches, such as a literal.
		throw AlgoException.create(execeptionMessage,expr.sql());
	}
	
	public Expr resolveColumnRef(ColumnRef exp) {
		return  new Alias(exp.getLocation(), exp,exp.getAlias());
	}
	
	public Expr resolveAggExpr(AggExpr exp) {
		Expr child = exp.getChild();
		// E.g. an aggregate over column price is named with price's alias, while an aggregate over
		// price * 2 throws.
		if(child instanceof ColumnRef) {
			return new Alias(exp.getLocation(), exp, ((ColumnRef)child).getAlias());
		}
		throw AlgoException.create(execeptionMessage,exp.sql());
	}
	
	public Expr resolveAggWithPropertyExpr(AggWithPropertyExpr exp) {
		// The name comes from child 1 here but from child 0 in resolveAggWithIfExpr, so reordering
		// the children of these node types changes the resulting column names.
		Expr child = exp.getChild(1);
		if(child instanceof ColumnRef) {
			return new Alias(exp.getLocation(), exp, ((ColumnRef)child).getAlias());
		}
		throw AlgoException.create(execeptionMessage,exp.sql());
	}
	
	public Expr resolveAggWithIfExpr(AggWithIfExpr exp) {
		Expr child = exp.getChild(0);
		if(child instanceof ColumnRef) {
			return new Alias(exp.getLocation(), exp, ((ColumnRef)child).getAlias());
		}
		throw AlgoException.create(execeptionMessage,exp.sql());
	}
}
