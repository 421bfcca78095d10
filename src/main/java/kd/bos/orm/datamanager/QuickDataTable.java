/*
 * Holds the rows read for one database table together with that table's schema, and maps a
 * primary-key value to that row's position in Rows. The key-to-index map is built lazily on the
 * first multi-row lookup from each row's primary-key column, then reused for every later call.
 * Replacing or reordering Rows afterwards leaves the map pointing at the old positions.
 */
package kd.bos.orm.datamanager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

public final class QuickDataTable
{
	public QuickRow[] Rows;
	public DbMetadataTable Schema;
	/**
	 * Null until the first successful multi-row lookup; maps each row's primary-key value to its
	 * index in Rows.
	 */
	private Map<Object, Integer> _keyIndexs;
	public QuickDataTable(DbMetadataTable schema)
	{
		Schema = schema;
	}

	/**
	 * Rows must be set before calling. A single-row table returns 0 without checking the key.
	 */
	public int getRowIndexByParmaryKey(Object key)
	{

		if (Rows.length == 1)
			return 0;

		// The index is built once under a lock and assigned only after every row has been added.
		if (_keyIndexs == null)
		{
			synchronized (this)
			{
				if (_keyIndexs == null)
				{
					Map<Object, Integer> keyIndexs = new HashMap<Object, Integer>(Rows.length);
					// The primary key's column index picks the key out of each row's Values array.
					int pkColumnIndex = Schema.getPrimaryKey().getColumnIndex();
					Object pkOid = null;
					try
					{
						for (int i = 0; i < Rows.length; i++)
						{
							pkOid = Rows[i].Values[pkColumnIndex];
							// put returns the previous index when a key repeats, so a null key and
							// a duplicate both abort the build; for keys [7, 8, 7] it stops at
							// i=2.
							if (pkOid == null || keyIndexs.put(pkOid, i) != null)
								throw new IllegalArgumentException();
						}
						_keyIndexs = keyIndexs;
					}
					catch (IllegalArgumentException e)
					{
						// pkOid still holds the key that failed, which tells the two cases apart;
						// _keyIndexs stays null, so a later call tries the build again.
						if (pkOid == null)
						{
							throw new ORMDesignException("??????", MessageFormat.format(ResManager.loadKDString("表{0}中读取出的数据，出现不正确的主键({1})值:{2}，请检查此表是否设置了主键或主键是否是{1}。", "002032030001588", SubSystemType.BOS), Schema.getName(), Schema.getPrimaryKey().getName(), pkOid), e);
						}
						else
						{
							throw new ORMDesignException("??????", MessageFormat.format(ResManager.loadKDString("表{0}中读取出的数据，出现重复的主键({1})数据:{2}，请检查此表是否设置了主键或主键是否是{1}。", "002032030001591", SubSystemType.BOS), Schema.getName(), Schema.getPrimaryKey().getName(), pkOid), e);
						}
					}

				}
			}
		}

		Integer rowIndex = null;
		// The lookup uses the key's equals and hashCode, so an Integer 5 does not find a row keyed
		// by Long 5.
		rowIndex = _keyIndexs.get(key);

		if (rowIndex != null)
		{
			return rowIndex;
		}

		// On a miss the message lists every key and index, so its length grows with row count.
		StringBuilder sBuilder = new StringBuilder();
		for (Map.Entry<Object, Integer> kv : _keyIndexs.entrySet())
		{
			sBuilder.append(String.format("[key:%1$s,value:%2$s]", kv.getKey(), kv.getValue()));
		}
		throw new OrmException("QuickDataTable.GetRowIndexByParmaryKey", MessageFormat.format(ResManager.loadKDString("字典_keyIndexs({0})中，没有找到键为{1}的数据！", "002032030028083", SubSystemType.BOS), sBuilder.toString(), String.valueOf(key)));
	}
}
