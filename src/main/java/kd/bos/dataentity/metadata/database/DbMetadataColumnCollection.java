package kd.bos.dataentity.metadata.database;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

/** 
 数据库表中列集合


*/
public class DbMetadataColumnCollection extends DbMetadataCollection<DbMetadataColumn> 
{
	private static final long serialVersionUID = 8679040132327949049L;
	
	//region Constructors

	/** 
	 构造函数.


	 @param tableSchema 拥有者
	*/
	public DbMetadataColumnCollection(DbMetadataTable tableSchema)
	{
		// The owning table is fixed here and is assigned to every column added.
		if (tableSchema == null)
		{
			throw new IllegalArgumentException("tableSchema");
		}
		this.tableSchema = tableSchema;
	}

	//endregion Constructors



	//region Properties


	private DbMetadataTable tableSchema;

	//endregion Properties


	//region Methods

	private void ResetColumnIndex(int start)
	{
		// Keeps each column index equal to its list position from start onward. A negative start
		// is treated as 0.
		if (start < 0)
		{
			start = 0;
		}

		for (int i = start; i < size(); i++) {
			get(i).setColumnIndex(i);
		}
	}

	/** 
	 添加列.


	 @param item 列元数据
	*/
	@Override
	public boolean add(DbMetadataColumn item)
	{
		// Always appends at the end, after the existing columns.
		add(size(), item);
		return true;
	}

	/** 
	 添加列.


	 @param index 索引
	 @param item 列元数据
	*/
	@Override
	public void add(int index, DbMetadataColumn item)
	{
		if (item == null)
		{
			throw new IllegalArgumentException("item");
		}

		// A column belongs to at most one table. Adding it to this table again throws, and a
		// column owned by another table is removed from there first.
		if (item.getTable() != null)
		{
			if (item.getTable() == tableSchema)
			{
				throw new IllegalArgumentException(MessageFormat.format(ResManager.loadKDString("列{0}已经添加到当前表{1}，不要重复添加。",
						"014009000001696", SubSystemType.SL), item.getName(), tableSchema.getName()));
			}
			else
			{
				item.getTable().getColumns().remove(item);
			}
		}
		super.add(index, item);
		item.setTable(tableSchema);
		ResetColumnIndex(index);
	}

	/** 
	 删除列.


	 @param index 索引
	*/
	@Override
	public DbMetadataColumn remove(int index)
	{
		// The column is fetched before removal so it can be detached afterwards.
		DbMetadataColumn removeItem = get(index);
		DbMetadataColumn col = super.remove(index);
		removeItem.setTable(null);
		ResetColumnIndex(index);
		return col;
	}

	/** 
	 替换列.


	 @param index 索引
	 @param item 列
	*/
	@Override
	public DbMetadataColumn set(int index, DbMetadataColumn item)
	{
		if (item.getTable() != null)
		{
			// Returns null and changes nothing when the column already belongs to this table.
			if (item.getTable() == tableSchema)
			{
				return null;
			}
			else
			{
				item.getTable().getColumns().remove(item);
			}
		}

		DbMetadataColumn removeItem = get(index);
		removeItem.setTable(null);
		DbMetadataColumn col = super.set(index, item);
		item.setTable(tableSchema);
		item.setColumnIndex(index);
		return col;
	}

	/** 
	 清空列元数据.
	*/
	@Override
	public void clear()
	{
		// Columns are detached before clearing, because the list is empty afterwards.
		for (DbMetadataColumn item : this) {
			item.setTable(null);
		}
		super.clear();
	}

	//endregion Methods
}
