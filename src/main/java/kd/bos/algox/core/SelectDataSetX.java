/*
 * Builds the row meta for a projection of the source. Each requested string is parsed against the
 * source columns and resolved into an alias, then turned into an output field named by that alias.
 * Only plain column references are accepted, and output aliases must be unique.
 */
package kd.bos.algox.core;

import java.util.HashSet;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.resolve.ColumnAliasTransformer;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algox.DataSetX;

public class SelectDataSetX extends AbstractDataSetX {
	
	private String[] fields;

	public SelectDataSetX(JobContext context, DataSetX source, String[] fields) {
		super(context, source);
		this.fields = fields;
	}

	public String[] getFields() {
		return fields;
	}

	protected RowMeta createRowMeta() {
		RowMeta rowMeta = ((AbstractDataSetX) getSource()).getRowMeta();
		ExprParser executor = new ExprParser(rowMeta);
		Expr[] exprs = new Expr[fields.length];
		for (int i = 0; i < fields.length; i++) {
			// All strings are parsed first, so a string the parser rejects fails before the
			// expression check below.
			exprs[i] = executor.parse(fields[i]);
		}
		Field[] targetFields = new Field[fields.length];
		String[] fieldRefs = new String[fields.length];
		Alias[] newExprs = new Alias[fields.length];
		boolean hasExpr = false;

		for (int i = 0; i < fields.length; i++) {
			Expr ex = exprs[i];
			// The resolved expression is cast to Alias, and its child shows whether the entry is a
			// bare column.
			newExprs[i] = (Alias) ex.resolve(ColumnAliasTransformer.instance);
			Expr child = newExprs[i].getChild();
			if (child instanceof ColumnRef) {
				fieldRefs[i] = ((ColumnRef) child).getName();
			} else {
				hasExpr = true;
			}
			// The type comes from the parsed expression, the name from the resolved alias.
			DataType dataType = ex.getDataType();
			targetFields[i] = new Field(newExprs[i].getAlias(), dataType);
		}
		// The check runs after the loop, so one non-column entry anywhere rejects the whole list.
		if (hasExpr) {
			throw new AlgoException("Algox don't support expression in select(), only field reference supported.");
		}
		checkDuplicateName(targetFields);
		return new RowMeta(targetFields);
	}

	/**
	 * Relies on HashSet.add returning false on a repeat; for example, aliases [a, b, a] throw on
	 * the third.
	 */
	private void checkDuplicateName(Field[] targetFields) {
		HashSet<String> set = new HashSet<String>();
		for (int i = 0; i < targetFields.length; i++) {
			if (!set.add(targetFields[i].getAlias())) {
				throw new AlgoException("Duplicated field alias: " + targetFields[i].getAlias());
			}
		}
	}
}
