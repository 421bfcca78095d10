/*
 * Holds a table collection that is created with the object and never replaced.
 */
package kd.bos.dataentity.metadata.database;

/**
 * 数据库结构：表的集合
 */
public class DbMetadataDatabase extends DbMetadataBase {
	private DbMetadataTableCollection tables = new DbMetadataTableCollection();

	public DbMetadataTableCollection getTables() {
		return tables;
	}
}
