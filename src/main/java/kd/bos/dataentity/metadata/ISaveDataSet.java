/*
 * Exposes the tables to save as a collection keyed by table name.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.collections.KeyedCollectionBase;

/**
 * 要保存的数据集，按表名取表
 */
public interface ISaveDataSet {
	KeyedCollectionBase<String, ISaveDataTable> getTables();
}
