package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 提供实体的基本信息
 */

public interface IDataEntityBase {

    /**
     返回实体类型
     */
    public IDataEntityType getDataEntityType();

    /**
     获取实体主键值
     */
    public Object getPkValue();
}
