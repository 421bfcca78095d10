package kd.bos.orm.impl;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DBRoute;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ReadWhere;

/**
 * IDataManager接口实现。
 * 
 */
public class DataManager implements IDataManager{
	/**
	 * Every call is passed unchanged to this implementation, which holds the entity type and
	 * route.
	 */
	private DataManagerImplement impl;
	/**
	 * The route comes from the entity type's route key, so the type must already carry the right
	 * key when it is passed in.
	 */
	public DataManager(IDataEntityType dataEntityType) {
		this(dataEntityType, new DBRoute(dataEntityType.getDBRouteKey()));
	}
	/**
	 * Takes an explicit route instead of deriving it from the entity type.
	 */
	DataManager(IDataEntityType dataEntityType, DBRoute dbRoute){
		impl =  new DataManagerImplement(dataEntityType, dbRoute);
	}
	/**
	 * 设置要操作的数据实体类型
	 * @param dataEntityType 要操作的数据实体类型，例如：单据
	 */
	@Override
	public void setDataEntityType(IDataEntityType dataEntityType) {
		impl.setDataEntityType(dataEntityType);
	}
	
	/**
	 * 获取指定表指定主键值的记录数据,基于“主键id”读取
	 * @param pk 表的主键
	 * @return 返回一行数据
	 */
	@Override
	public Object read(Object pk){
		return impl.read(pk);
	}
	
	/**
	 * 获取指定表指定主键值的记录数据,基于“主键id”读取
	 * @param pks 指定主键的值
	 * @return 返回多行数据
	 */
	@Override
	public Object[] read(List<Object> pks){
		return impl.read(pks);
	}
	
	/**
	 * 获取指定表指定主键值的记录数据,基于“主键id”读取
	 * @param pks 指定主键的值
	 * @return 返回多行数据
	 */
	@Override
	public Object[] read(Object[] pks){
		return impl.read(pks);
	}
	
	/**
	 * 按读取条件获取记录数据
	 * @param where 查询条件
	 * @return 返回多行数据
	 */
	@Override
	public Object[] read(ReadWhere where) {
		return impl.read(where);
	}
	
	/**
	 * 使用查询条件获取数据
	 * @param where 查询条件
	 * @return 返回多行符合条件的数据列表
	 */
	@Override
	public List<Object> select(String where){
		return impl.select(where);
	}
	
	/**
	 * Reads the rows whose primary keys are in the list.
	 */
	@Override
	public List<Object> select(List<Object> pks){
		return impl.select(pks);
	}
	
	/**
	 * 获取数据操作集合
	 * @param dataEntities 数据实体集合
	 * @param includeDefaultValue 是否包含默认值
	 * @return 数据操作集合
	 */
	@Override
	public ISaveDataSet getSaveDataSet(Object[] dataEntities, boolean includeDefaultValue){
		return impl.getSaveDataSet(dataEntities, includeDefaultValue);
	}
	
	/**
	 * 保存数据实体
	 * @param dataEntity 对象数据实体，例如：单据
	 */
	@Override
	public void save(Object dataEntity){
		impl.save(dataEntity);
	}
	
	/**
	 * 保存数据实体的集合
	 * @param dataEntities 数据实体，例如：单据
	 */
	@Override
	public void save(Object[] dataEntities){
		impl.save(dataEntities);
	}
	
	/**
	 * 提交SnapData瞬态数据
	 * @param dataEntities 数据实体，例如：单据
	 */
	@Override
	public void commitSnapData(Object[] dataEntities){
		impl.commitSnapData(dataEntities);
	}
	
	/**
	 * 删除一行数据，基于“主键id”。
	 * @param pk 表的主键
	 * @return 操作结果
	 */
	@Override
	public boolean delete(Object pk){
		return impl.delete(pk);
	}
	
	/**
	 * 删除多行数据，基于“主键id”集合。
	 * @param pks 表的主键集合
	 * @return 操作成功的数量
	 */
	@Override
	public int delete(List<? extends Object> pks){
		// The result is the number of rows deleted, so it can be lower than the number of keys
		// given.
		return impl.delete(pks);
	}
	
	/**
	 * 删除多行数据，基于“主键id”集合。
	 * @param pks 表的主键集合
	 * @return 操作成功的数量
	 */
	@Override
	public int delete(Object[] pks){
		return impl.delete(pks);
	}
	
	/**
	 * 获取指定属性名称对应的表
	 * @param path 查询属性名：例如：单据头"number",单据头的分录"entryentity.qty"
	 * @param table 输出的表
	 * @param errorMessage 错误信息
	 * @return 是否获取成功
	 */
	@Override
	public boolean tryGetTableMaping(String path, RefObject<DbMetadataTable> table,
	RefObject<String> errorMessage){
		return impl.tryGetTableMaping(path, table, errorMessage);
	}
	
	/**
	 * 获取指定属性名称对应的表字段
	 * @param path 查询属性名：例如：单据头"number",单据头的分录"entryentity.qty"
	 * @param column 输出的字段列
	 * @param errorMessage 错误信息
	 * @return 是否获取成功
	 */
	@Override
	public boolean tryGetColumnMaping(String path, RefObject<DbMetadataColumn> column,
	RefObject<String> errorMessage){
		return impl.tryGetColumnMaping(path, column, errorMessage);
	}
	
	/**
	 * Gives the mapping between the entity type and its database tables and columns.
	 */
	@Override
	public DataEntityTypeMap getDataEntityTypeMap(){
		return impl.getDataEntityTypeMap();
	}
}
