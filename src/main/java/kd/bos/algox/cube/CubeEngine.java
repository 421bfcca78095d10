package kd.bos.algox.cube;

import kd.bos.algo.DataSet;

/**
 * 立方体引擎，负责计算Cube
 * 
 */
public interface CubeEngine {
	/**
	 * 执行Cube计算
	 * 
	 * @param cube 立方体
	 * @param ds 输入数据集
	 * @return 计算结果集
	 */
	public CubeSet execute(Cube cube, DataSet ds);
}
