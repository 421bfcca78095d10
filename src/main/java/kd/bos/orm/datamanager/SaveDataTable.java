/*
 * Decides, for one table, which rows to insert, update or leave alone and which keys to delete, by
 * comparing each save row's oid with the keys recorded in a PkSnapshot. The constructor only sizes
 * the save-row array; its slots must hold SaveRow objects before analyseRows runs, since each is
 * cast to SaveRow. analyseRows sets each row's operation and fills deleteRows with the snapshot
 * keys that no row matched.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

public final class SaveDataTable implements ISaveDataTable
{
	/** 
	 保存行数据集合
	 
	*/
	private ISaveMetaRow[] saveRows;
	/** 
	 删除行数据集合
	 
	*/
	private IDeleteMetaRow[] deleteRows;
	/** 
	 数据表结构信息
	 
	*/
	private DbMetadataTable schema;


	public SaveDataTable(DbMetadataTable schema, int rowCount)
	{
		setSchema(schema);
		setSaveRows(new SaveRow[rowCount]);
	}
	/**
	 * Matched keys are swapped to the front of pkSnapshot.Oids, so the caller's array is
	 * reordered; rightNowIndex counts matches, and every key after it is deleted. Example:
	 * snapshot [A,B,C] with rows B then D gives B matching at 1 and a swap to [B,A,C] with index
	 * 1; D matches nothing and becomes an insert; A and C become two delete rows.
	 */
	public void analyseRows(kd.bos.dataentity.entity.PkSnapshot pkSnapshot)
	{
		int rightNowIndex = 0;
		Object OidLeft = null;
		Object OidRight = null;
		Object OidTemp = null;

		SaveRow curRow = null;
		boolean isFound = false;
		boolean isNullSnapshot = (pkSnapshot == null || pkSnapshot.Oids == null);
		boolean oidTypeChecked = false;
		for (ISaveMetaRow row : getSaveRows())
		{
			curRow = (SaveRow)row;
			if (!isNullSnapshot)
			{
				OidLeft = curRow.getOid() == null ? null : curRow.getOid().getValue();
				isFound = false;

				if (OidLeft != null)
				{
					for (int j = rightNowIndex; j < pkSnapshot.Oids.length; j++)
					{
						OidRight = pkSnapshot.Oids[j];
						// The type check runs once, against the first non-null snapshot key, and
						// throws on a class mismatch such as Integer against Long.
						if (!oidTypeChecked && OidRight != null)
						{
							oidTypeChecked = true;
							if (OidLeft.getClass() != OidRight.getClass())
							{
								throw new ORMDesignException("??????", String.format(ResManager.loadKDString("侦测到表%s所对应的实体与数据库设计不一致的问题，此表主键类型为%s,而实体中类型为%s。请修正保持一致", "002032030001597", SubSystemType.BOS), getSchema().getName(), OidRight.getClass().getName(), OidLeft.getClass().getName()));
							}
						}
						if (OidLeft.equals(OidRight))
						{
							OidTemp = pkSnapshot.Oids[rightNowIndex];
							pkSnapshot.Oids[rightNowIndex] = OidRight;
							pkSnapshot.Oids[j] = OidTemp;
							rightNowIndex++;
							isFound = true;
							break;
						}
					}
				}
			}
			if (isFound)
			{
				if (curRow.getDirtyValues().size() > 0)
				{
					curRow.setOperate(RowOperateType.Update);
					curRow.RebuildOutputValues();
				}
				else
				{
					curRow.setOperate(RowOperateType.None);
				}
			}
			else
			{
				// Rows with no oid, and every row when there is no snapshot, land here as inserts;
				// an insert with no dirty values still writes its oid, and a child table also
				// writes the parent oid column.
				curRow.setOperate(RowOperateType.Insert);
				if (curRow.getDirtyValues().size() == 0)
				{
					curRow.getDirtyValues().add(curRow.getOid());
				}
				if (getSchema().getParentRelation() != null)
				{
					curRow.getDirtyValues().add(new ParentOidColumnValuePair(getSchema().getParentRelation().getChildColumn(), null, null, curRow.getParentOid()));
				}
				curRow.RebuildOutputValues();
			}
		}
		// Without a snapshot nothing is deleted and deleteRows stays null.
		if (!isNullSnapshot)
		{
			//计算删除数据行
			int DelRowCount = pkSnapshot.Oids.length - rightNowIndex;
			if (DelRowCount > 0)
			{
				setDeleteRows(new DeleteRow[DelRowCount]);
				int k = 0;
				for (int i = rightNowIndex; i < pkSnapshot.Oids.length; i++)
				{
					DeleteRow deleteRow = new DeleteRow(getSchema().getPrimaryKey());
					deleteRow.setOid(pkSnapshot.Oids[i]);
					getDeleteRows()[k] = deleteRow;
					k++;
				}
			}
		}
	}


	public ISaveMetaRow[] getSaveRows()
	{
		return saveRows;
	}
	private void setSaveRows(ISaveMetaRow[] value)
	{
		saveRows = value;
	}
	public IDeleteMetaRow[] getDeleteRows()
	{
		return deleteRows;
	}
	private void setDeleteRows(IDeleteMetaRow[] value)
	{
		deleteRows = value;
	}
	public DbMetadataTable getSchema()
	{
		return schema;
	}
	private void setSchema(DbMetadataTable value)
	{
		schema = value;
	}
}
