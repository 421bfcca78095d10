package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataTable;

/**
 * 保存到数据库的增删改表的元数据表接口
 */
public interface ISaveDataTable {
	/**
	 * 添加或修改的结果集
	 */
	ISaveMetaRow[] getSaveRows();
	
	/**
	 * 删除记录的结果集
	 */
	IDeleteMetaRow[] getDeleteRows();
	
	/**
	 * 转换之后得到的DataTable的表结构定义
	 */
	DbMetadataTable getSchema();
}
