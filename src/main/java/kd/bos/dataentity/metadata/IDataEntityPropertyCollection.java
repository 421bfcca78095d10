package kd.bos.dataentity.metadata;

/**
 * 数据实体属性集合
 */
public interface IDataEntityPropertyCollection
{
}
