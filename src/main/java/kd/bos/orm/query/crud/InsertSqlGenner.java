/*
 * Turns every entity segment into an INSERT, producing one BatchSql per segment lazily as the
 * returned iterator advances. toBatchSql is also used by the save and update generators to turn
 * one SqlObject into a single-row batch.
 */
package kd.bos.orm.query.crud;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlObject;

/**
 * 生成DynamicObject对应的插入语句：每张表一行一条。
 */
public class InsertSqlGenner extends AbstractSqlGenner {

    public InsertSqlGenner(List<DynamicObject> objs) {
        super(objs);
    }

    @Override
    protected Iterator<BatchSql> gen(List<EntitySegment> esList) {
        Iterator<EntitySegment> esIter = esList.iterator();
        return new Iterator<BatchSql>() {
            @Override
            public boolean hasNext() {
                return esIter.hasNext();
            }

            @Override
            public BatchSql next() {
                return toBatchSql(esIter.next().genInsertSql());
            }
        };
    }

    @Override
    protected EntityOperation getOperation() {
        return EntityOperation.insert;
    }

    /**
     * A null SqlObject, which genUpdateSql gives when only the key is present, becomes a BatchSql
     * whose isEmptyUpdate is true.
     */
    static BatchSql toBatchSql(SqlObject so) {
        if (so == null) {
            return new BatchSql(null);
        }
        BatchSql bs = new BatchSql(so.getSql());
        bs.addParam(so.getParams());
        return bs;
    }
}
