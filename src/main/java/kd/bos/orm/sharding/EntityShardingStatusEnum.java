/*
 * Four sharding states for an entity; sharding_initing lies between uninitialized and ready.
 */
package kd.bos.orm.sharding;

/**
 * 实体分片状态
 */
public enum EntityShardingStatusEnum {
    sharding_none,//未配置分片信息:实体名称、分片状态、分片字段、分片策略
    sharding_uninitialized,//未完成分片初始化:分片数据转移进度,分片表创建进度
    sharding_initing,
    sharding_ready//完成分片初始化:可以开始数据读取测试
}
