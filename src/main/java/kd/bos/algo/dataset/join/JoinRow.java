/*
 * Presents one joined output row as a lazy view over a left and a right source row, with each
 * column computed on read by a compiled expression. Indexes below the left expression count belong
 * to the left side and the rest to the right. Every expression receives both rows, so it may read
 * from either side.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.sql.tree.calc.Calc;

public class JoinRow extends AbstractRow {

	private AbstractRow leftRow;
	private AbstractRow rightRow;

	private int leftSize;
	private int rightSize;

	private RowMeta rowMeta;
	private Calc[] leftCalcs;
	private Calc[] rightCalcs;

	public JoinRow(RowMeta rowMeta, Calc[] leftCalcs, Calc[] rightCalcs, AbstractRow leftRow, AbstractRow rightRow) {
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
		if (index < leftSize) {
			return getLeft(index);
		}
		return getRight(index - leftSize);
	}

	private final Object getLeft(int index) {
		// A null side row makes every column of that side null without running its expressions,
		// even though they would receive both rows.
		if (leftRow == null) {
			return null;
		}
		// With 2 left and 2 right calcs, get(3) lands here as getRight(1), which evaluates
		// rightCalcs[1] over both rows.
		return leftCalcs[index].execute(leftRow, rightRow);
	}

	private final Object getRight(int index) {
		if (rightRow == null) {
			return null;
		}
		return rightCalcs[index].execute(leftRow, rightRow);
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
