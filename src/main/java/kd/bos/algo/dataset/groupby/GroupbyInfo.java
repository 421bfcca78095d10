/*
 * Holds the grouping fields, the aggregate expressions in the order they were added, and the
 * optional descending flag for each key, for use by the group-by datasets.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;

import kd.bos.algo.sql.tree.Expr;

public class GroupbyInfo {
	private boolean[] orderByDescs;
	private ArrayList<String> groups = new ArrayList();
	private ArrayList<Expr> selectExprs = new ArrayList();

	public void addGroup(String field) {
		this.groups.add(field);
	}

	public void addSelect(Expr expr) {
		this.selectExprs.add(expr);
	}

	public String[] getGroups() {
		// Returns null rather than an empty array when no group was added; finish relies on this
		// to detect a grouping without keys.
		if (this.groups.isEmpty()) {
			return null;
		}
		return this.groups.toArray(new String[this.groups.size()]);
	}

	public Expr[] getAggExprs() {
		return this.selectExprs.toArray(new Expr[this.selectExprs
				.size()]);
	}

	public boolean[] getOrderByDescs() {
		return this.orderByDescs;
	}

	public boolean isOrderByDesc(int i) {
		// A null flag array means ascending for every key; otherwise i must be within its bounds.
		return this.orderByDescs == null ? false : this.orderByDescs[i];
	}

	public void setOrderByDescs(boolean[] orderByDescs) {
		this.orderByDescs = orderByDescs;
	}
}
