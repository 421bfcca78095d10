/*
 * Stateless singleton Distinctable whose distinct returns true for every entity type and join
 * selection map it is given.
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 一定需要distinct
 */
public final class WithDistinctable implements Distinctable
{
    private static final WithDistinctable instance = new WithDistinctable();

    public static WithDistinctable get()
    {
        return instance;
    }

    private WithDistinctable()
    {
    }

    @Override
    public boolean distinct(IDataEntityType entityType, Map<String, Boolean> joinEntitySelectFieldMap)
    {
        return true;
    }
}
