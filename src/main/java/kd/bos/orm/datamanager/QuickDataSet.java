/*
 * Holds a collection of QuickDataTable instances and finds a table's position in it by identity.
 */
package kd.bos.orm.datamanager;

import java.text.MessageFormat;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

public final class QuickDataSet
{
	/**
	 * Public and mutable; findIndex reads it on each call, so replacing the collection changes
	 * what later lookups see.
	 */
	public QuickDataTableCollection Tables;

	public QuickDataSet()
	{
		Tables = new QuickDataTableCollection();
	}

	/**
	 * Matches by reference identity, not equals, and throws instead of returning -1 when absent.
	 */
	public int findIndex(QuickDataTable table)
	{
		QuickDataTableCollection tables = Tables;
		for (int i = 0, len = tables.size(); i < len; i++)
		{
			if (tables.get(i) == table)
				return i;
		}
		// The message is built from table.Schema, so a null table fails with NullPointerException
		// here instead.
		throw new ORMDesignException("??????", MessageFormat.format(ResManager.loadKDString("从QuickDataSet表结构中查找表[{0}]失败，表[{0}]不存在！", "002032030001585", SubSystemType.BOS), table.Schema.getName()));
	}
}
