/*
 * Gathers cube rows in insertion order and wraps them, with the cube meta, in a MemCubeSet.
 */
package kd.bos.algox.cube.local;

import java.util.ArrayList;

import kd.bos.algox.cube.CubeMeta;
import kd.bos.algox.cube.CubeRow;
import kd.bos.algox.cube.CubeSet;

public class MemCubeSetBuilder {

	private CubeMeta cubeMeta;

	ArrayList<CubeRow> list = new ArrayList<>();

	public MemCubeSetBuilder(CubeMeta cubeMeta) {

		this.cubeMeta = cubeMeta;
	}

	public void addCubeRow(CubeRow row) {
		list.add(row);
	}

	public CubeSet build() {
		// The list itself is handed over, so rows added after build also appear in the returned
		// set.
		return new MemCubeSet(this.cubeMeta, this.list);
	}

}
