package kd.bos.orm.datamanager;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Supplies cached entities of one data entity type by primary key.
 */
public interface IDataEntityCacheManager {

	/**
	 * <p>
	 * 获取指定的数据实体类型对象
	 * <p>
	 * 
	 * @return 数据实体类型对象
	 */
	IDataEntityType getDataEntityType();

	/**
	 * <p>
	 * 尝试将对应的主键值(唯一标识)的数据加载到内存中.
	 * 
	 * @param oids 主键值数组
	 * @return 存储拥有对应主键的实体对象的Map.
	 */
	Map<Object, Object> get(Object[] oids);

}
