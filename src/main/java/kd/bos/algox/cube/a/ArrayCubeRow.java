package kd.bos.algox.cube.a;

import kd.bos.algox.cube.CubeRow;
import kd.bos.algox.cube.Member;

/**
 * Cube result row that keeps the member and value arrays it is given and returns the same arrays.
 */
public class ArrayCubeRow implements CubeRow {

	private Member[] members;
	private Object[] values;

	public ArrayCubeRow(Member[] members, Object[] values) {
		this.members = members;
		this.values = values;
	}

	@Override
	public Member[] getMembers() {
		return members;
	}

	@Override
	public Object[] getValues() {
		return values;
	}

}
