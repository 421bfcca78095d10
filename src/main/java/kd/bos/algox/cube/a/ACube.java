/*
 * Pairs a cube meta with its dimensions, storing both as given, with no checks or copies.
 */
package kd.bos.algox.cube.a;

import kd.bos.algo.AlgoException;
import kd.bos.algox.cube.Cube;
import kd.bos.algox.cube.CubeMeta;
import kd.bos.algox.cube.Dimension;

public class ACube implements Cube {
	private static final long serialVersionUID = -6275720584776791625L;
	private final CubeMeta meta;
	private final Dimension[] dimensions;

	public ACube(CubeMeta meta, Dimension[] dimensions) {
		this.meta = meta;
		this.dimensions = dimensions;
	}

	@Override
	public CubeMeta getMeta() {
		return meta;
	}

	@Override
	public Dimension[] getDimensions() {
		return dimensions;
	}

	@Override
	public Dimension getDimension(String dimId) {
		// Linear scan by id with equals; the first match wins, and an unknown id throws
		// AlgoException instead of returning null.
		for (int i = 0; i < dimensions.length; i++) {
			if (dimensions[i].getId().equals(dimId)) {
				return dimensions[i];
			}
		}
		throw new AlgoException("Can't find dimension: " + dimId);
	}

}
