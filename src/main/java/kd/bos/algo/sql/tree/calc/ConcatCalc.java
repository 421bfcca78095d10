/*
 * Joins the string forms of all child results in order, skipping nulls; with no children or only
 * nulls the result is an empty string rather than null.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public final class ConcatCalc implements Calc {

	private Calc[] children;
	
	public ConcatCalc(Calc[] children){
		this.children = children;
	}
	
	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		StringBuilder sb = new StringBuilder();
		Object v;
		for(int i=0;i<children.length;i++){
			v = children[i].execute(row1, row2);
			if(v != null) {
				sb.append(v.toString());
			}
		}
		return sb.toString();
	}

}
