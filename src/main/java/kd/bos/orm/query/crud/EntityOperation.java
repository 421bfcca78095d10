/*
 * Kind of statement an entity segment produces: insert, update or delete.
 */
package kd.bos.orm.query.crud;

/**
 * 持久化实体语句类型
 */
public enum EntityOperation {
    insert,update,delete
}
