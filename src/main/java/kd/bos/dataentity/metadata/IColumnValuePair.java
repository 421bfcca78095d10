/*
 * Pairs a database column with a value that can be read and replaced.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * 列与值的对
 */
public interface IColumnValuePair {
	DbMetadataColumn getColumn();

	Object getValue();

	void setValue(Object value);
}
