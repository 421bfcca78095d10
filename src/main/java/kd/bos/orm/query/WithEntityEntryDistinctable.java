/*
 * Stateless singleton that scans the join map for direct children of the entity. Each key is read
 * as the entity name, one separator, then a property name. If that property is a collection whose
 * item type is an entry entity type and its map value is false, distinct is required.
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMConfiguration;

/**
 * 根据未选择的需要关联的子表数据行情况决定是否需要进行distinct。<br>
 * 决定方法：只要还有一个子表没选择（即没关联到），就需要进行distinct。 原因是主表有而子表没有数据时，主表却会显示一次。<br>
 * 注意，只对EntroyEntityType生效。
 *
 * @see ORMConfiguration#isEntryEntityType
 */
public final class WithEntityEntryDistinctable implements Distinctable
{
    private static WithEntityEntryDistinctable instance = new WithEntityEntryDistinctable();

    public static WithEntityEntryDistinctable get()
    {
        return instance;
    }

    private WithEntityEntryDistinctable()
    {
    }

    @Override
    public boolean distinct(IDataEntityType entityType, Map<String, Boolean> joinEntitySelectFieldMap)
    {
        String entityName = entityType.getName();
        int len = entityName.length();
        for (String entryFullName : joinEntitySelectFieldMap.keySet())
        {
            // A key no longer than the entity name cannot hold a child property name.
            if (entryFullName.length() <= len)
                continue;

            // Skips the name and one separator character, e.g. entity "bill" and key "bill.entry"
            // give "entry", while "bill.entry.sub" gives "entry.sub" and is ignored as a deeper
            // join.
            String entryName = entryFullName.substring(len + 1);
            // 顶层 Join
            if (entryName.indexOf('.') == -1)
            {
                IDataEntityProperty dp = entityType.getProperties().get(entryName);
                if (dp instanceof ICollectionProperty)
                {
                    IDataEntityType type = ((ICollectionProperty) dp).getItemType();
                    if (ORMConfiguration.isEntryEntityType(type))
                    {
                        Boolean selected = joinEntitySelectFieldMap.get(entryFullName);
                        if (!selected)
                            return true;
                    }
                }
            }
        }
        return false;
    }
}
