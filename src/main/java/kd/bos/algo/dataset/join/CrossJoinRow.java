/*
 * Presents one cross-join output row as a view over a left and a right source row, computing each
 * column on read with a compiled expression instead of copying values. Indexes below the left
 * expression count go to the left side and the rest go to the right, and each side's expressions
 * see only that side's row.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.sql.tree.calc.Calc;

public class CrossJoinRow extends AbstractRow{

	private AbstractRow leftRow;
	private AbstractRow rightRow;
	
	private int leftSize;
	private int rightSize;
	
	private RowMeta rowMeta;
	private Calc[] leftCalcs;
	private Calc[] rightCalcs;
	
	
	
	public CrossJoinRow(RowMeta rowMeta, Calc[] leftCalcs, Calc[] rightCalcs, AbstractRow leftRow, AbstractRow rightRow) {
		this.rowMeta = rowMeta;
		this.leftCalcs = leftCalcs;
		this.rightCalcs = rightCalcs;
		this.leftRow = leftRow;
		this.rightRow = rightRow;
		
		leftSize = leftCalcs.length;
		rightSize = rightCalcs.length;
	}
	
	@Override
	public int size() {
		return leftSize + rightSize;
	}

	@Override
	public Object get(int index) {
		// Index split example: with 2 left and 3 right expressions, index 3 maps to getRight(1).
		if(index < leftSize) {
			return getLeft(index);
		}
		return getRight(index - leftSize);
	}

	private final Object getLeft(int index) {
		// A null side row makes all of that side's columns null, and its expressions are not run.
		if(leftRow == null) {
			return null;
		}
		return leftCalcs[index].execute(leftRow, null);
	}
	
	private final Object getRight(int index) {
		if(rightRow == null) {
			return null;
		}
		return rightCalcs[index].execute(rightRow, null);
	}
	
	@Override
	public Object[] values() {
		return defaultConvertValues();
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

}
