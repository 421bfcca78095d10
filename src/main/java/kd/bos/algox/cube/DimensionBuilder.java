package kd.bos.algox.cube;

/**
 * 维度Builder
 * 
 */
public interface DimensionBuilder {

	/**
	 * 添加成员
	 * 
	 * @param id         成员ID
	 * @param parentId   父成员ID
	 * @param attValues  属性值数组
	 */
	void add(Object id, Object parentId, Object[] attValues);

	/**
	 * 构建维度
	 */
	Dimension build();
}
