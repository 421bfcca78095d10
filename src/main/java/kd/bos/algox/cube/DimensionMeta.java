package kd.bos.algox.cube;

import java.io.Serializable;

/**
 * 维度Meta数据
 * 
 */
public interface DimensionMeta extends Serializable {
	/**
	 * 维度ID
	 */
	String getId();

	/**
	 * ID字段名
	 */
	String getIdField();

	/**
	 * 父ID字段名
	 */
	String getParentIdField();

	/**
	 * 属性个数
	 */
	int getAttributeCount();

	/**
	 * 属性字段/属性名列表
	 */
	String[] getAttributeFields();

	/**
	 * 排序用属性位置
	 */
	int getSortAttIndex();
}
