/*
 * Collects grouping fields and aggregate calls into a GroupbyInfo and, on finish, picks the
 * dataset that performs the grouping. Each aggregate method parses its field text into an
 * expression and wraps it in the matching aggregate node. When an alias is given, it also wraps it
 * in an Alias, then returns this so calls can be chained. finish chooses among four
 * implementations based on three things: whether there are group fields, whether all of them have
 * the null type, and whether avg, maxP or minP was added.
 */
package kd.bos.algo.dataset.groupby;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.agg.AvgExpr;
import kd.bos.algo.sql.tree.agg.CountExpr;
import kd.bos.algo.sql.tree.agg.MaxExpr;
import kd.bos.algo.sql.tree.agg.MaxPExpr;
import kd.bos.algo.sql.tree.agg.MinExpr;
import kd.bos.algo.sql.tree.agg.MinPExpr;
import kd.bos.algo.sql.tree.agg.SumExpr;

public class GroupbyDataSetBuilder implements GroupbyDataSet {
	private AbstractDataSet innerDataSet;
	private GroupbyInfo info = new GroupbyInfo();
	/**
	 * One parser is reused for every field expression this builder parses.
	 */
	SqlParser parser = new SqlParser();
	/**
	 * Set by avg, maxP and minP; finish sends such groupings to the order-based implementation.
	 */
	private boolean hasCompoundAgg;

	public GroupbyDataSetBuilder(AbstractDataSet innerDataSet,
			String[] groupFields) {
		this(innerDataSet, groupFields, null);
	}

	public GroupbyDataSetBuilder(AbstractDataSet innerDataSet,
			String[] groupFields, boolean[] orderByDescs) {
		this.innerDataSet = innerDataSet;
		// A null or empty field list leaves no groups, which makes finish produce a single-group
		// dataset over all rows.
		if ((groupFields != null) && (groupFields.length > 0)) {
			for (String field : groupFields) {
				this.info.addGroup(field);
			}
		}
		// The descending flags may be null; GroupbyInfo.isOrderByDesc then reports ascending for
		// every key.
		this.info.setOrderByDescs(orderByDescs);
	}

	public GroupbyDataSet sum(String field, String alias) {
		Expr child = this.parser.parseExpr(field);
		Expr expr = new SumExpr(NodeLocation.FIRST_OPTIONAL, child);
		if (alias != null) {
			expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, alias);
		}
		this.info.addSelect(expr);
		return this;
	}

	public GroupbyDataSet avg(String field, String alias) {
		Expr child = this.parser.parseExpr(field);
		Expr expr = new AvgExpr(NodeLocation.FIRST_OPTIONAL, child);
		if (alias != null) {
			expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, alias);
		}
		this.info.addSelect(expr);

		this.hasCompoundAgg = true;
		return this;
	}

	public GroupbyDataSet max(String field, String alias) {
		Expr child = this.parser.parseExpr(field);
		Expr expr = new MaxExpr(NodeLocation.FIRST_OPTIONAL, child);
		if (alias != null) {
			expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, alias);
		}
		this.info.addSelect(expr);
		return this;
	}

	public GroupbyDataSet min(String field, String alias) {
		Expr child = this.parser.parseExpr(field);
		Expr expr = new MinExpr(NodeLocation.FIRST_OPTIONAL, child);
		if (alias != null) {
			expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, alias);
		}
		this.info.addSelect(expr);
		return this;
	}

	public GroupbyDataSet maxP(String expr, String propertyExpr, String alias) {
		Expr ex = this.parser.parseExpr(expr);
		Expr pex = this.parser.parseExpr(propertyExpr);
		ex = new MaxPExpr(NodeLocation.FIRST_OPTIONAL, ex, pex);
		if (alias != null) {
			ex = new Alias(NodeLocation.FIRST_OPTIONAL, ex, alias);
		}
		this.info.addSelect(ex);
		this.hasCompoundAgg = true;
		return this;
	}

	public GroupbyDataSet minP(String expr, String propertyExpr, String alias) {
		Expr ex = this.parser.parseExpr(expr);
		Expr pex = this.parser.parseExpr(propertyExpr);
		ex = new MinPExpr(NodeLocation.FIRST_OPTIONAL, ex, pex);
		if (alias != null) {
			ex = new Alias(NodeLocation.FIRST_OPTIONAL, ex, alias);
		}
		this.info.addSelect(ex);
		this.hasCompoundAgg = true;
		return this;
	}

	public GroupbyDataSet count(String alias) {
		// The argument of the count is the constant 1, so the count does not depend on any input
		// field.
		Expr child = new Literal(NodeLocation.FIRST_OPTIONAL, Integer
				.valueOf(1), DataType.IntegerType);
		Expr expr = new CountExpr(NodeLocation.FIRST_OPTIONAL, child);
		// Unlike the other aggregates, a count always gets an alias, defaulting to "count".
		if (alias == null) {
			alias = "count";
		}
		expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, alias);

		this.info.addSelect(expr);
		return this;
	}

	public DataSet finish() {
		// The checks run in this order. A grouping whose keys all have the null type therefore
		// goes to NullGroupsDataSet even when a compound aggregate was added. Otherwise, compound
		// aggregates take the order-based path and all other groupings take the smart one.
		if (this.info.getGroups() == null) {
			return new SingleGroupByDataSet(this.innerDataSet, this.info);
		}

		if (groupIsAllNulls()) {
			return new NullGroupsDataSet(this.innerDataSet, this.info);
		}

		if (this.hasCompoundAgg) {
			return new OrderBasedGroupByDataSet(this.innerDataSet, this.info);
		}

		return new SmartGroupByDataSet(this.innerDataSet, this.info);
	}

	/**
	 * Returns true only when each group field's type in the input row metadata is NullType. It
	 * expects the groups to be non-empty, which finish ensures by testing for null first.
	 */
	private boolean groupIsAllNulls() {
		String[] orderKeys = this.info.getGroups();
		RowMeta rowMeta = this.innerDataSet.getRowMeta();
		for (int i = 0; i < orderKeys.length; i++) {
			DataType dataType = rowMeta.getField(orderKeys[i]).getDataType();
			if (!(dataType instanceof NullType)) {
				return false;
			}
		}
		return true;
	}

	public GroupbyDataSet sum(String field) {
		// Passing null leaves the expression without an Alias wrapper.
		return sum(field, null);
	}

	public GroupbyDataSet avg(String field) {
		return avg(field, null);
	}

	public GroupbyDataSet max(String field) {
		return max(field, null);
	}

	public GroupbyDataSet min(String field) {
		return min(field, null);
	}

	public GroupbyDataSet maxP(String field, String propertyField) {
		return maxP(field, propertyField, null);
	}

	public GroupbyDataSet minP(String field, String propertyField) {
		return minP(field, propertyField, null);
	}

	public GroupbyDataSet count() {
		// Delegates with a null alias, so the column is named "count".
		return count(null);
	}
}
