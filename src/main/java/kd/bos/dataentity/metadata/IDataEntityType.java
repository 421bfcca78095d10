/*
 * Metadata contract for an entity type. It creates instances and exposes the property collection,
 * the primary key and the parent type. It also tracks per-entity state such as dirty flags,
 * primary-key snapshots and database-loaded baselines. Most methods take the entity object as an
 * argument, so one type instance serves many entities. Defaults cover the extension name, the
 * query-object flag, the unmodifiable check and the full-index fields.
 */
package kd.bos.dataentity.metadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 数据实体类型元数据
 */
public interface IDataEntityType extends IMetadata
{
	/**
	 * 根据当前类型创建数据实体实例
	 */
	Object createInstance();
	
	Object createInstance(boolean p1);
	
	default String getExtendName() {
		// Falls back to the type name when no extension name is supplied.
		return getName();
	}
	
	/**
	 * 获取数据实体属性集合，该集合记录了每个属性的元数据
	 */
	@SuppressWarnings("rawtypes")
	DataEntityPropertyCollection getProperties();

	/**
	 * 获取数据实体的主键属性
	 * 如果数据实体没有主键，则抛出不支持异常
	 */
	ISimpleProperty getPrimaryKey();

	/**
	 * 获取排序字段,用于树形结构的多层排序
	 */
	List<ISimpleProperty> getSortProperties(); // 实体子级排序字段

	/**
	 * 获取类型标识
	 */
	DataEntityTypeFlag getFlag();

	/**
	 * 判断是否脏数据
	 */
	boolean isDirty(Object dataEntity);

	/**
	 * 判断是否空数据
	 */
	boolean isEmpty(Object dataEntity);
	
	/**
	 *  获取实体元数据内存的缓存方式。
	 */
	DataEntityCacheType getCacheType();
	
	/**
	 *  获取实体元数据对应的DB路由
	 */
	String getDBRouteKey();

	/**
	 * 获取脏数据属性，一般用于保存
	 */
	List<IDataEntityProperty> getDirtyProperties(Object dataEntity);
	
	List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean shallow);

	/**
	 * 设置是否脏数据
	 */
	void setDirty(Object dataEntity, boolean dirty);

	/**
	 * 标记所有属性的基础版本中数值，用于乐观锁更新以及增量的更新与暂存
	 * 
	 * @param dataEntity
	 */
	void setFromDatabase(Object dataEntity);

	/**
	 * 获取指定数据实体的快照主键数据
	 */
	PkSnapshotSet getPkSnapshot(Object dataEntity);
	
	/**
	 * QueryObj是否用于临时查询，
	 * 是：数据签收时不必为主键赋值(参照POJO和DTO的主键签收方式)，所有数据直接替换。
	 * 否：需要为主键赋值
	 * @param dataEntity
	 * @return
	 */
	default boolean isQueryObj(Object dataEntity) {
		// Defaults to false, so primary keys are assigned when data is accepted.
		return false;
	}

	/**
	 * 设置指定数据实体的快照主键数据
	 */
	void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshot);

	/**
	 * 获取实体的父节点类型
	 */
	IDataEntityType getParent();

	/**
	 * 获取当前实体的父级实体对象值, 对于没有明显设定父级实体类型的情况下，如果父级复杂属性存在的情况下，返回的就是父级复杂属性对象，否则返回当前Dataentity
	 * 
	 * @param dataEntity 当前实体对象
	 * @return
	 */
	Object getParent(Object dataEntity);
	
	/**
	 * 获取json序列化的属性集合
	 * @return
	 */
	List<IDataEntityProperty> getJsonSerializerProperties();
	
	default void checkUnmodifiable(){
		// No-op by default, so types that do not override it never reject changes.
		return;
	}
	
	/**
	 * 返回该实体需要加入全量索引的字段
	 */
	default Set<String> getFullIndexFields() {
		// Returns a fresh empty set on each call, so callers may add to it without affecting the
		// type.
		return new HashSet<String>();
	}
	
	/**
	 * 该实体的数据是否已经按照全字段索引的方式同步
	 */
	public boolean isFullIndexDataSynced();
}
