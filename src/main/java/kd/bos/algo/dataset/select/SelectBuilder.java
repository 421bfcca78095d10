/*
 * Turns select expressions over a dataset into the cheapest dataset that yields them. String forms
 * are parsed against the input row meta. A list that repeats every input alias in order gets a
 * ReferenceDataSet pass-through. Plain column references get a SimpleSelectDataSet that only
 * remaps indexes. Anything computed gets a SelectDataSet, with previous-row handling switched on
 * when a PreRowValueResolver finds a previous-row expression in any tree.
 */
package kd.bos.algo.dataset.select;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.resolve.ColumnAliasTransformer;
import kd.bos.algo.sql.resolve.TraverResolver;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.algo.sql.tree.PreRowValueExpr;
import kd.bos.algo.sql.tree.PreRowValueSelfExpr;
import kd.bos.algo.sql.tree.bind.ColumnRef;

/**
 * Build SELECT tree
 */
public class SelectBuilder {

	public static DataSet build(AbstractDataSet dataSet, String[] exprs) {
		RowMeta rowMeta = dataSet.getRowMeta();
		// Pass-through only when the counts match and each alias equals its expression at the same
		// position, ignoring case; "b,a" over fields a,b still builds a select.
		if ((rowMeta.getFieldCount() == exprs.length) && allSame(rowMeta, exprs)) {
			return new ReferenceDataSet(dataSet);
		}
		ExprParser executor = new ExprParser(rowMeta);
		Expr[] exs = new Expr[exprs.length];
		for (int i = 0; i < exprs.length; i++) {
			exs[i] = executor.parse(exprs[i]);
		}
		return build(dataSet, exs);
	}

	private static boolean allSame(RowMeta rowMeta, String[] exprs) {
		for (int i = 0; i < exprs.length; i++) {
			if (!rowMeta.getField(i).getAlias().equalsIgnoreCase(exprs[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A string that parses to an ExprList is split into its children, giving one output field per
	 * child; any other result is a single field.
	 */
	public static DataSet build(AbstractDataSet dataSet, String expr) {
		RowMeta rowMeta = dataSet.getRowMeta();
		ExprParser executor = new ExprParser(rowMeta);
		Expr ex = executor.parse(expr);
		Expr[] exprs;
		if (ex instanceof ExprList) {
			ExprList el = (ExprList) ex;
			exprs = el.getChildren().toArray(new Expr[0]);
		} else {
			exprs = new Expr[] { ex };
		}
		return SelectBuilder.build(dataSet, exprs);
	}

	private static DataSet build(AbstractDataSet dataSet, Expr[] exprs) {
		Field[] targetFields = new Field[exprs.length];
		String[] fieldRefs = new String[exprs.length];
		Alias[] newExprs = new Alias[exprs.length];
		boolean hasExpr = false;
		boolean hasPreRowValueExpr = false;
		List<String> hasPreRowValueExprAlias = new ArrayList<String>();
		for (int i = 0; i < exprs.length; i++) {
			Expr ex = exprs[i];
			// Resolving with ColumnAliasTransformer must yield an Alias, whose alias names the
			// output field and whose child is the expression itself; any other result fails this
			// cast.
			newExprs[i] = (Alias) ex.resolve(ColumnAliasTransformer.instance);

			// Each expression gets a fresh resolver that carries its output alias and position, so
			// self previous-row nodes are bound to the field they compute.
			PreRowValueResolver resolver = new PreRowValueResolver(newExprs[i].getAlias(), i);
			newExprs[i].resolve(resolver);
			if (resolver.hasPreRowValueExpr) {
				hasPreRowValueExpr = true;
			}
			if (resolver.hasPreRowValueSelfExpr) {
				hasPreRowValueExprAlias.add(newExprs[i].getAlias());
			}
			Expr child = newExprs[i].getChild();
			if (child instanceof ColumnRef) {
				fieldRefs[i] = ((ColumnRef) child).getName();
			} else {
				hasExpr = true;
			}

			DataType dataType = ex.getDataType();
			targetFields[i] = new Field(newExprs[i].getAlias(), dataType);
		}

		// Previous-row detection takes priority over plain expressions. fieldRefs entries stay
		// null for computed items, but they are only used when every item is a column reference.
		if (hasPreRowValueExpr) {
			return new SelectDataSet(dataSet, newExprs, true);
		} else if (hasExpr) {
			return new SelectDataSet(dataSet, newExprs, false);
		} else {
			return new SimpleSelectDataSet(dataSet, fieldRefs, targetFields);
		}
	}

	static class PreRowValueResolver extends TraverResolver {

		private boolean hasPreRowValueExpr;
		private boolean hasPreRowValueSelfExpr;
		private String alias;
		private int fieldIndex;

		public PreRowValueResolver(String alias, int fieldIndex) {
			this.alias = alias;
			this.fieldIndex = fieldIndex;
		}

		@Override
		protected Expr resolveSelf(Expr expr) {
			if (expr instanceof PreRowValueExpr) {
				hasPreRowValueExpr = true;
			} else if (expr instanceof PreRowValueSelfExpr) {
				hasPreRowValueExpr = true;
				hasPreRowValueSelfExpr = true;
				((PreRowValueSelfExpr) expr).setFieldName(alias);
				((PreRowValueSelfExpr) expr).setFieldIndex(fieldIndex);
			}
			return expr;
		}

	}

}
