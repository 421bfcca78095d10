package kd.bos.algox.cube;

import java.io.Serializable;

/**
 * 立方体定义，包括维度和度量定义
 * 
 */
public interface CubeMeta extends Serializable {
	/**
	 * 得到维度定义
	 * 
	 * @return 按从外往内的顺序排列的维度数组
	 */
	DimUsage[] getDimUsages();

	/**
	 * 得到度量定义
	 * 
	 * @return 度量列表
	 */
	MeasureMeta[] getMeasures();
}
