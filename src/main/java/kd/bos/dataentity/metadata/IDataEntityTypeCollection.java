package kd.bos.dataentity.metadata;

import java.util.List;

import kd.bos.dataentity.collections.IKeyedCollectionBase;

/**
 * 数据实体类型的领域集合
 */
public interface IDataEntityTypeCollection extends IKeyedCollectionBase<String, IDataEntityType>, List<IDataEntityType>
{

}
