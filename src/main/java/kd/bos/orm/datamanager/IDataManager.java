package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

/**
 * <p>
 * IDataManager(数据管理器）服务于bos-orm的单据操作。
 * <p>
 * IDataManager为实体数据的读写提供了通用服务，包括，按id读取，按id批量读取，按filter读取，创建ISaveDataSet进行保存等。
 * 
 * @see DataManagerUtils
 */
public interface IDataManager {
    /**
     * 设置是否只加载单据头。
     * 
     * false 代表加载单据全部子表，true 代表只加载单据的单据头。
     * 
     * @param selectHeadOnly
     */
    default void setSelectHeadOnly(boolean selectHeadOnly) {
    }

    /**
     * 设置IDataEntityType对象
     * 
     * @param dt
     */
    void setDataEntityType(IDataEntityType dt);

    /**
     * <p>
     * 从数据库中加载指定的主键(唯一标识）的数据对象，如果没有找到这条数据，返回null
     * 
     * @param oid 指定的主键,即数据实体的id. 该主键必须和IDataEntityType的主键类型一致.
     * @return 加载到的数据实体,如果不存在返回null
	 * <pre>
	 * {@code
	 *	IDataEntityType goodsDt = ...;//获取数据实体类的IDataEntityType对象
	 * 	IDataManager goodsManager = DataManagerUtils.getDataManager(goodsDt);//获取IDataManager对象
	 * 	Object goodsObj = goodsManager.read(10001);//根据主键获取商品对数据实体对象
	 * }
	 * </pre>
     */
    Object read(Object oid);

    /**
     * <p>
     * 从数据库中加载指定的主键(唯一标识）的一批数据实体对象，
     * <p>
     * 会根据IDataEntityType的主键字段进行in查询.
     * 
     * @param oids 指定的主键,即数据实体的id. 该主键必须和IDataEntityType的主键类型一致.
     * @return 加载到的数据实体列表
	 * <pre>
	 * {@code
	 *	IDataEntityType goodsDt = ...;//获取数据实体类的IDataEntityType对象
	 * 	IDataManager goodsManager = DataManagerUtils.getDataManager(goodsDt);//获取IDataManager对象
	 * 	//模拟10个商品数据
	 * 	Object[] idArr = new Object[] { 10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009, 10010 };
	 * 	List<Object> idList = Arrays.asList(idArr);
	 * 	Object[] goodsArr = goodsManager.read(idList);//根据主键集合获取商品对数据实体对象
	 * }
	 * </pre>
     */
    Object[] read(List<Object> oids);

    /**
     * <p>
     * 从数据库中加载指定的主键(唯一标识）的一批数据实体对象
     * <p>
     * 会根据IDataEntityType的主键字段进行in查询.
     * 
     * @param oids 指定的主键,即数据实体的id。该主键必须和IDataEntityType的主键类型一致。
     * @return 加载到的数据实体列表
	 * <pre>
	 * {@code
	 *	IDataEntityType goodsDt = ...;//获取数据实体类的IDataEntityType对象
	 * 	//模拟10个商品数据
	 * 	Object[] idArr = new Object[] { 10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009, 10010 };
	 * 	IDataManager goodsManager = DataManagerUtils.getDataManager(goodsDt);//获取IDataManager对象
	 * 	Object[] goodsArr = goodsManager.read(idArr);//根据主键数组获取商品数据实体数组
	 * }
	 * </pre>
     */
    Object[] read(Object[] oids);

    /**
     * <p>
     * 从数据库中加载符合指定条件的一批数据实体对象。
     * 
     * @param where 加载数据的查询条件。
     * @return 加载到的数据实体列表。
	 * <pre>
	 * {@code
	 *	IDataEntityType goodsDt = ...;//数据实体类的IDataEntityType对象
	 * 	ReadWhere readWhere = new ReadWhere(Arrays.asList(new QFilter("name", QCP.like, "iPhone")));
	 * 	IDataManager goodsManager = DataManagerUtils.getDataManager(goodsDt);//获取IDataManager对象
	 * 	Object[] goodsArr = goodsManager.read(readWhere);//根据条件过滤获取符合条件的数据
	 * }
	 * </pre>
     */
    Object[] read(ReadWhere where);

    /**
     * <p>
     * 从数据库中加载符合指定条件的一批数据实体对象。
     * 
     * @param filter 筛选结果的过滤器。
     * @return 加载到的数据实体列表。
	 * <pre>
	 * {@code
	 *	IDataEntityType goodsDt = ...;//数据实体类的IDataEntityType对象
	 * 	IDataManager goodsManager = DataManagerUtils.getDataManager(goodsDt);//获取IDataManager对象
	 * 	List<Object> objs = goodsManager.select("name like 'iPhone'");//根据条件过滤获取符合条件的数据
	 * }
	 * </pre>
     */
    List<Object> select(String filter);

    /**
     * <p>
     * 通过一个obj[0]为pkId,对象数组用于存储其他的属性。批量获取记录,返回List索引与入参对应。
     * 
     * @param pkArgs 第一项为主键,其他参数是通过扩展实体type的方式添加的项目列名称
     */
    List<Object> select(List<Object> pkArgs);

    /**
     * <p>
     * 通过指定的主键(唯一标识）加载一个 {@code kd.bos.dataentity.metadata.ISaveDataSet}.
     * 
     * @param oids 指定的主键集合,即数据的id。该参数必须是和IDataEntityType的主键类型一致。
     * @param addTransition 是否将该ISaveDataSet添加到当前线程的事务范围内。
     * @return 数据容器ISaveDataSet.
     * 
     * @see ISaveDataSet
     */
    ISaveDataSet getSaveDataSet(Object[] oids, boolean addTransition);

    /**
     * 将数据实体对象保存到数据库中。
     * 
     * @param obj
     */
    void save(Object obj);

    /**
     * 将数据实体对象集合保存到数据库中。
     * 
     * @param objs
     */
    void save(Object[] objs);

    /**
     * 确认保存快照数据
     * 
     * @param objs
     */
    void commitSnapData(Object[] objs);

    /**
     * 删除一条根据id的数据
     * 
     * @param oid 数据主键值
     * @return 是否删除成功
     */
    boolean delete(Object oid);

    /**
     * 删除一组根据id的数据
     * 
     * @param oids 数据主键值列表
     */
    int delete(List<? extends Object> oids);

    /**
     * 删除一组根据id的数据
     * 
     * @param oids 数据主键值列表
     */
    int delete(Object[] oids);

    /**
     * 获取映射关系
     * 
     * @param tableName
     * @param table
     * @param returnTableName
     */
    boolean tryGetTableMaping(String tableName, RefObject<DbMetadataTable> table, RefObject<String> returnTableName);

    /**
     * 获取映射列信息。
     * 
     * @param columnName
     * @param column
     * @param returnColumnName
     */
    boolean tryGetColumnMaping(String columnName, RefObject<DbMetadataColumn> column,
        RefObject<String> returnColumnName);

    /**
     * 获取表与实体的映射关系。
     */
	DataEntityTypeMap getDataEntityTypeMap();
}
