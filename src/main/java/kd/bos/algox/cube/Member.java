package kd.bos.algox.cube;

import java.io.Serializable;

/**
 * 树形成员
 * 
 */
public interface Member extends Serializable {
	/**
	 * 得到成员ID
	 */
	Object getId();

	/**
	 * 得到父成员ID
	 */
	Object getParentId();

	/**
	 * 得到属性
	 * 
	 * @param index 属性位置，与DimensionMeta的属性定义相对应
	 */
	Object getAttributeValue(int index);

	/**
	 * 是否为汇总行
	 */
	boolean isTotal();

	/**
	 * 全局顺序号
	 */
	int getGlobalOrder();
}
