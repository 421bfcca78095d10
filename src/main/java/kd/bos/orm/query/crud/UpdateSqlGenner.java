/*
 * Produces one statement per segment, choosing INSERT, DELETE or UPDATE by the segment's own
 * operation, lazily as the iterator advances. currentES holds the segment of the statement last
 * handed out, so confirmUpdated, called with that statement's counts, can tally updates of
 * top-level main rows. getUpdateCount reads that total after all the statements have run. Each gen
 * call resets both the count and the current segment.
 */
package kd.bos.orm.query.crud;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 生成DynamicObject对应的更新语句：脏字段更新，分录中新增、删除的行随之插入、删除。
 */
public class UpdateSqlGenner extends AbstractSqlGenner {

    private EntitySegment currentES;
    /**
     * Counts segments, not rows: one top-level main update that changes any rows adds exactly one.
     */
    private int updateCount;

    public UpdateSqlGenner(List<DynamicObject> objs) {
        super(objs);
    }

    public UpdateSqlGenner(DynamicObjectCollection objs) {
        super(objs);
    }

    /**
     * 确认当前语句已执行：主实体的行被更新时计数。
     */
    public void confirmUpdated(int[] bc) {
        // Only updates of level-0 main rows are counted; entry rows, inserts and deletes are not,
        // and counts of {0,2} add one.
        if (currentES.getOperation() == EntityOperation.update && currentES.isMainEntity() && currentES.getLevel() == 0) {
            for (int c : bc) {
                if (c > 0) {
                    updateCount++;
                    break;
                }
            }
        }
    }

    public int getUpdateCount() {
        return updateCount;
    }

    @Override
    protected Iterator<BatchSql> gen(List<EntitySegment> esList) {
        updateCount = 0;
        currentES = null;
        Iterator<EntitySegment> esIter = esList.iterator();
        return new Iterator<BatchSql>() {
            @Override
            public boolean hasNext() {
                return esIter.hasNext();
            }

            @Override
            public BatchSql next() {
                currentES = esIter.next();
                switch (currentES.getOperation()) {
                case insert:
                    return InsertSqlGenner.toBatchSql(currentES.genInsertSql());
                case delete:
                    return InsertSqlGenner.toBatchSql(currentES.genDeleteSql());
                default:
                    // When only the key is present, genUpdateSql gives null, which becomes a
                    // BatchSql whose isEmptyUpdate is true.
                    return InsertSqlGenner.toBatchSql(currentES.genUpdateSql());
                }
            }
        };
    }

    @Override
    protected EntityOperation getOperation() {
        return EntityOperation.update;
    }
}
