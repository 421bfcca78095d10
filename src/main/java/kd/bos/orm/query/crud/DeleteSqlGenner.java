/*
 * Generates delete statements one segment at a time. The caller is expected to run each BatchSql
 * and pass its row counts to confirmDeleted before asking for the next one. When a delete affects
 * no rows, the current segment is dropped along with every later segment that depends on it,
 * directly or through a chain. The iterator then steps back so the next segment is not skipped.
 * deleteCount counts successful deletes of level-0 main tables.
 */
package kd.bos.orm.query.crud;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlObject;

/**
 * 生成DynamicObject对应的删除语句
 */
public class DeleteSqlGenner extends AbstractSqlGenner{

    private MyIterator iter;
    private EntitySegment currentES;
    private int deleteCount;
    
    public DeleteSqlGenner(List<DynamicObject> objs){
        super(objs);
    }
    
    public DeleteSqlGenner(DynamicObject obj){
        super(Arrays.asList(obj));
    }
    
    /**
     * 确认对应当前Batch已执行，并根据结果安排后续的删除语句
     * @param bc 各语句影响的行数
     */
    public void confirmDeleted(int[] bc){
        // Success means at least one statement affected a row; an empty array counts as failure.
        boolean successful = false;
        for (int c : bc){
            if (c > 0){
                successful = true;
                break;
            }
        }
        
        if (successful){
            if (currentES.isMainEntity() && currentES.getLevel() == 0)
                deleteCount++;
        }
        else{
            iter.removeChain();
            iter.back();
        }
    }
    
    @Override
    protected Iterator<BatchSql> gen(List<EntitySegment> esList) {
        deleteCount = 0;
        currentES = null;
        return this.iter =new MyIterator(esList);
    }
    
    @Override
    protected EntityOperation getOperation(){
        return EntityOperation.delete;
    }

    /**
     * @return 已成功执行的删除操作数
     */
    public int getDeleteCount() {
        return deleteCount;
    }

    class MyIterator implements Iterator<BatchSql>{

        private List<EntitySegment> esList;
        private int i=0;
        
        MyIterator(List<EntitySegment> esList){
            // Copies into a LinkedList so that removals leave the caller's list unchanged.
            this.esList = new LinkedList<>(esList);
        }
        
        void back(){
            i--;
        }
        
        @Override
        public boolean hasNext() {
            return i < esList.size();
        }

        @Override
        public BatchSql next() {
            currentES = esList.get(i++);
            SqlObject so = currentES.genDeleteSql();
            
            BatchSql bs = new BatchSql(so.getSql());
            bs.addParam(so.getParams());
            
            return bs;
        }
        
        /**
         * The single forward scan relies on dependents appearing after the segments they depend
         * on, which the level sort and the main-first table order provide. e.g. if main segment M
         * fails, its side tables and the child rows pointing to M are removed, and so are rows
         * pointing to those.
         */
        public void removeChain(){
            esList.remove(i-1);
            Set<EntitySegment> removedSet = new HashSet<>();
            removedSet.add(currentES);
            
            for (int j = i - 1; j < esList.size(); j++){
                EntitySegment es = esList.get(j);
                EntitySegment dep = es.getDependSegment();
                
                if (dep != null && removedSet.contains(dep)){
                    removedSet.add(es);
                    esList.remove(j);
                    j--;
                }
            }
        }
    }
}
