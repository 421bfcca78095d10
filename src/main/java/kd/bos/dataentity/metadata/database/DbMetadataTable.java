/*
 * Holds the schema of one table: its columns, primary key and version columns, relations, child
 * tables, sort columns, full-text index settings and locale data. getColumnsByTableGroup splits
 * columns into a main group under the empty key, followed by one group for each non-empty table
 * group. It can prepend the primary key to each extra group. The no-argument overload caches the
 * split of this table's own columns, and once filled that cache is returned as it stands by any
 * later cached call.
 */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** 
 数据库表结构元数据信息


*/
public class DbMetadataTable extends DbMetadataBase 
{
	
	//region Constructors

	/** 
	 构造函数.
	*/
	public DbMetadataTable()
	{
		// The collection is given this table as owner, so every column added through getColumns()
		// gets its table set to this instance.
		setColumns(new DbMetadataColumnCollection(this));
		setRelations(new DbMetadataRelationCollection());
		setChildTables(new DbMetadataTableCollection());

	}



	//endregion Constructors



	//region Properties


	private DbMetadataColumnCollection columns;
	/** 
	 表字段集合

	@return 列集合
	*/
	public final DbMetadataColumnCollection getColumns()
	{
		return columns;
	}
	public void setColumns(DbMetadataColumnCollection value)
	{
		columns = value;
	}


	private DbMetadataColumn primaryKey;
	/** 
	 主键列

	@return 列元数据
	*/
	public final DbMetadataColumn getPrimaryKey()
	{
		return primaryKey;
	}
	public final void setPrimaryKey(DbMetadataColumn value)
	{
		primaryKey = value;

	}


	private DbMetadataColumn versionColumn;
	/** 
	 版本列

	@return 列元数据
	*/
	public final DbMetadataColumn getVersionColumn()
	{
		return versionColumn;
	}
	public final void setVersionColumn(DbMetadataColumn value)
	{
		versionColumn = value;

	}


	private DbMetadataRelationCollection relations;
	/** 
	 与父表的关联数据

	@return 关联集合
	*/
	public final DbMetadataRelationCollection getRelations()
	{
		return relations;
	}
	/**
	 * Private, so the relation collection is only set by the constructor.
	 */
	private void setRelations(DbMetadataRelationCollection value)
	{
		relations = value;
	}


	private DbMetadataRelation parentRelation;
	/** 
	 父表关联

	@return 根表为空，否则为父表关联
	*/
	public final DbMetadataRelation getParentRelation()
	{
		return parentRelation;
	}
	public final void setParentRelation(DbMetadataRelation value)
	{
		parentRelation = value;
	}


	private DbMetadataTableCollection childTables;
	/** 
	 子表集合

	@return 子表集合
	*/
	public final DbMetadataTableCollection getChildTables()
	{
		return childTables;
	}
	/**
	 * Private, so the child table collection is only set by the constructor.
	 */
	private void setChildTables(DbMetadataTableCollection value)
	{
		childTables = value;
	}

	private List<Tuple<String, DbMetadataColumn[]>> columnsByTableGroupCache;

	/** 
	 根据TableGroup分表来获取列数据

	@return 分组列组
	*/
	public final List<Tuple<String, DbMetadataColumn[]>> getColumnsByTableGroup()
	{
		return getColumnsByTableGroup(getColumns(), true, true);
	}

	/** 
	 根据TableGroup分表来获取列数据

	 @param columns 待分组的列
	 @param useCache 是否使用缓存
	 @param includeExtTablePK 拓展表是否包含主键

	@return 分组列组
	*/
	public final List<Tuple<String, DbMetadataColumn[]>> getColumnsByTableGroup(List<DbMetadataColumn> columns, boolean useCache, boolean includeExtTablePK)
	{
		// ret is only filled on the uncached path.
		List<Tuple<String, DbMetadataColumn[]>> ret = null ;

		// With useCache true and the cache already filled, grouping is skipped, so the columns
		// argument has no effect.
		if (columnsByTableGroupCache == null || !useCache)
		{
			ArrayList<DbMetadataColumn> mainTableColumns = new ArrayList<DbMetadataColumn>(columns.size());
			HashMap<String, ArrayList<DbMetadataColumn>> dict = null;
			ArrayList<DbMetadataColumn> columns1 = null;
			for (DbMetadataColumn column : columns)
			{
				// A null or empty table group puts the column in the main table.
				if (column.getTableGroup() != null && !column.getTableGroup().isEmpty())
				{
					if (dict == null){
						dict = new HashMap<String, ArrayList<DbMetadataColumn>>(2);
					}
					if ((columns1 = dict.get(column.getTableGroup())) == null)
					{
						columns1 = new ArrayList<DbMetadataColumn>();
						if (includeExtTablePK) {
							// The key is added once, when a group is first seen, so it comes
							// before that group's columns; an unset primary key puts null there.
							// Example: A with no group, then B and C in "g1", with
							// includeExtTablePK true, gives ("", [A]) and ("g1", [pk, B, C]).
							columns1.add(getPrimaryKey());
						}
						dict.put(column.getTableGroup(), columns1);
					}
					columns1.add(column);
				}
				else
				{
					mainTableColumns.add(column);
				}
			}

			// One slot for each extra group plus one for the main group.
			int count = (dict == null ? 0:dict.size()) + 1;
			List<Tuple<String, DbMetadataColumn[]>> result = new ArrayList<Tuple<String, DbMetadataColumn[]>>(count);
			// The main group always comes first, even when it is empty.
			result.add( new Tuple<String, DbMetadataColumn[]>("", mainTableColumns.toArray(new DbMetadataColumn[0])));
			if (dict != null) {
				// Extra groups follow HashMap order, not the order in which they were first met.
				for (Map.Entry<String,ArrayList<DbMetadataColumn>> item : dict.entrySet()){
					result.add(new Tuple<String, DbMetadataColumn[]>(item.getKey(), item.getValue().toArray(new DbMetadataColumn[0])));
				}
			}
			if (useCache)
			{
				// The same list instance is returned to every later cached caller.
				columnsByTableGroupCache = result;
			}
			else
			{
				ret = result;
			}
		}
		if (useCache)
		{
			return columnsByTableGroupCache;
		}
		return ret;
	}

	//endregion Properties


	/**
	 数据库排序列
	 */
	private List<String> sortColumns;


	/**
	 * Created on first access; callers fill the returned list directly.
	 */
	public List<String> getSortColumns(){
		if (sortColumns == null) {
            sortColumns = new ArrayList<String>();
        }
		return sortColumns;
	}

	/****
	 * 全文索引字段
	 */
	private Map<String, ISimpleProperty> fullIndexProperties;

	public Map<String, ISimpleProperty> getFullIndexProperties(){
		if (fullIndexProperties == null) {
            // Also created lazily, so this getter never returns null.
            fullIndexProperties =new HashMap<String, ISimpleProperty>(0);
        }
		return fullIndexProperties;
	}

	/*****
	 * 全文检索索引名称
	 */
	private String fullIndexName;

	public String getFullIndexName() {
		return fullIndexName;
	}

	public void setFullIndexName(String fullIndexName) {
		this.fullIndexName = fullIndexName;
	}

	private String billNo;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

	private boolean locale = false;

	public boolean isLocale() {
		return locale;
	}

	public void setLocale(boolean locale) {
		this.locale = locale;
	}

	private DbMetadataColumn localeColumn;

	public DbMetadataColumn getLocaleColumn() {
		return localeColumn;
	}

	public void setLocaleColumn(DbMetadataColumn localeColumn) {
		this.localeColumn = localeColumn;
	}
}
