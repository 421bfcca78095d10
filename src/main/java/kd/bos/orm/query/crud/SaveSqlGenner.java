/*
 * For each segment, yields an UPDATE by key first. If confirmUpdated then reports that no row was
 * touched, it yields an extra INSERT of the same segment before moving on. The iterator and
 * confirmUpdated share currentES and insertNext. The caller must therefore run each BatchSql and
 * pass its counts to confirmUpdated before calling hasNext or next again.
 */
package kd.bos.orm.query.crud;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlObject;

/**
 * 生成DynamicObject对应的保存语句：每张表的行先按主键更新，没有更新到行时再插入。
 */
public class SaveSqlGenner extends AbstractSqlGenner {

    private EntitySegment currentES;
    private boolean insertNext;

    public SaveSqlGenner(List<DynamicObject> objs) {
        super(objs);
    }

    /**
     * 确认当前语句已执行：更新没有影响任何行时，下一条语句插入该行。
     */
    public void confirmUpdated(int[] bc) {
        // This call confirms the follow-up insert, so the flag is cleared and the next segment
        // starts again with its update.
        if (insertNext) {
            insertNext = false;
            return;
        }
        // Any positive count means the row exists; all zeros, or an empty array, schedule the
        // insert: {0} sets insertNext, {1} does not.
        for (int c : bc) {
            if (c > 0) {
                return;
            }
        }
        insertNext = true;
    }

    @Override
    protected Iterator<BatchSql> gen(List<EntitySegment> esList) {
        currentES = null;
        insertNext = false;
        Iterator<EntitySegment> esIter = esList.iterator();
        return new Iterator<BatchSql>() {
            @Override
            public boolean hasNext() {
                // insertNext keeps the iterator going after the last segment, so that segment's
                // insert is still produced.
                return insertNext || esIter.hasNext();
            }

            @Override
            public BatchSql next() {
                if (insertNext) {
                    // The flag is not cleared here; the confirmUpdated call that follows this
                    // insert clears it.
                    return InsertSqlGenner.toBatchSql(currentES.genInsertSql());
                }
                currentES = esIter.next();
                SqlObject so = currentES.genUpdateSql();
                // Only the key to write: setting it to itself tells whether the row exists.
                return InsertSqlGenner.toBatchSql(so == null ? currentES.genKeyUpdateSql() : so);
            }
        };
    }

    @Override
    protected EntityOperation getOperation() {
        return EntityOperation.insert;
    }
}
