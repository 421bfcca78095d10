package kd.bos.algox.cube;

import java.io.Serializable;

/**
 * 维度使用定义，即维度在Cube中的定义
 * 
 */
public interface DimUsage extends Serializable {
	/**
	 * 串值维度字段名
	 */
	String getField();

	/**
	 * 维度定义ID
	 */
	String getDimId();

	/**
	 * 是否显示汇总行
	 */
	boolean isShowTotal();

	/**
	 * 只在叶子行显示
	 */
	boolean isOnlyShowInLeafRow();
}
