/*
 * A DbMetadataCollection of tables with no members of its own.
 */
package kd.bos.dataentity.metadata.database;

/**
 * 表的集合
 */
public class DbMetadataTableCollection extends DbMetadataCollection<DbMetadataTable> {
	private static final long serialVersionUID = -2187354726035561731L;
}
