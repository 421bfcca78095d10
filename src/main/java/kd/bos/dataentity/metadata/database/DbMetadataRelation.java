/*
 * Links a child table to its parent: the child column that refers to the parent, and the parent
 * table itself. Both are plain settable fields, null until set.
 */
package kd.bos.dataentity.metadata.database;

/**
 * 子表到父表的关联
 */
public class DbMetadataRelation extends DbMetadataBase {
	private DbMetadataColumn childColumn;
	private DbMetadataTable parentTable;

	/**
	 * 子表中关联父表的列
	 */
	public DbMetadataColumn getChildColumn() {
		return childColumn;
	}

	public void setChildColumn(DbMetadataColumn value) {
		childColumn = value;
	}

	public DbMetadataTable getParentTable() {
		return parentTable;
	}

	public void setParentTable(DbMetadataTable value) {
		parentTable = value;
	}
}
