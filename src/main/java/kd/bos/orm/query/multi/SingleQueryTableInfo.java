/*
 * Describes one physical table in a query, either the FROM main table or a joined one, with its
 * entity type, table alias and full object name, set by one of two factory methods.
 */
package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.IDataEntityType;

//代表查询的物理表信息
class SingleQueryTableInfo {
	//是否是FROM主表
	boolean fromTable;
	/**
	 * Null for the FROM table; a joined table takes its entity type, alias and object name from
	 * here.
	 */
	JoinTableInfo joinTable;
	IDataEntityType entityType;
	//表别称
	String tableAlias;
	//对象全名
	String fullObjectName;
	
	static SingleQueryTableInfo joinTable(JoinTableInfo joinTable) {
		SingleQueryTableInfo ti = new SingleQueryTableInfo();
		ti.fromTable = false;
		ti.joinTable = joinTable;
		ti.entityType = joinTable.getEntityItem().entityType;
		ti.tableAlias = joinTable.getTableAlias();
		ti.fullObjectName = joinTable.getEntityItem().getFullObjectName();
		return ti;
	}
	
	static SingleQueryTableInfo fromTable(IDataEntityType entityType, String fullObjName) {
		SingleQueryTableInfo ti = new SingleQueryTableInfo();
		ti.fromTable = true;
		ti.joinTable = null;
		ti.entityType = entityType;
		// An empty object name makes the entity type's name the alias.
		ti.tableAlias = fullObjName.length() == 0 ? entityType.getName() : fullObjName;
		ti.fullObjectName = fullObjName;
		return ti;
	}
	
	boolean isFromTable() {
		return this.fromTable;
	}
	
	String getTableAlias() {
		return this.tableAlias;
	}
	
	String getFullObjectName() {
		return this.fullObjectName;
	}
}
