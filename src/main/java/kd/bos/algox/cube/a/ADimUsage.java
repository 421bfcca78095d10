/*
 * Records how a dimension is used in a cube: the field holding its member ids, the dimension
 * definition id, whether a total row is shown and whether values appear only in leaf rows. The
 * constructor sets all four.
 */
package kd.bos.algox.cube.a;

import kd.bos.algox.cube.DimUsage;

public class ADimUsage implements DimUsage {

	private static final long serialVersionUID = -8104520638954383822L;

	private String field;
	private String dimId;
	private boolean showTotal;
	/**
	 * The false initializer is always replaced by the constructor argument.
	 */
	private boolean onlyShowInLeafRow = false;

	public ADimUsage(String field, String dimId, boolean showTotal, boolean onlyShowInLeafRow) {
		this.field = field;
		this.dimId = dimId;
		this.showTotal = showTotal;
		this.onlyShowInLeafRow = onlyShowInLeafRow;
	}

	@Override
	public String getField() {
		return field;
	}

	@Override
	public String getDimId() {
		return dimId;
	}

	@Override
	public boolean isOnlyShowInLeafRow() {
		return this.onlyShowInLeafRow;
	}

	@Override
	public boolean isShowTotal() {
		return showTotal;
	}

}
