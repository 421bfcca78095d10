/*
 * Runs a cube over a data set in one call by building a MemCubeEngine0 and then reading its
 * result.
 */
package kd.bos.algox.cube.local;

import kd.bos.algo.DataSet;
import kd.bos.algox.cube.Cube;
import kd.bos.algox.cube.CubeEngine;
import kd.bos.algox.cube.CubeSet;

/**
 * 多维模型的内存计算引擎。输入为数据集和多维模型，输出为cubeset。
 *
 */
public class MemCubeEngine implements CubeEngine {
	@Override
	public CubeSet execute(Cube cube, DataSet dataSet) {
		MemCubeEngine0 builder = new MemCubeEngine0(cube, dataSet);
		// build must come before toCubeSet, because toCubeSet scans the cube data that build
		// fills.
		builder.build();
		return builder.toCubeSet();
	}

}
