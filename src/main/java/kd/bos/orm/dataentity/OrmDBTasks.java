/*
 * Collects the database writes of one save and runs them together. In batch mode, inserts and
 * updates are gathered in per-route batch containers. Deletes, and every write in non-batch mode,
 * become SqlTasks from CRUDHelper at once. commitDbTask turns the containers into tasks, then
 * sorts all tasks by level and executes them in that order.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DBRoute;

class OrmDBTasks {
	private List<IDatabaseTask> lstSqlObj = new ArrayList<IDatabaseTask>();
	private DBRoute dbRoute;
	private BatchInsertTaskContainer batchInsertTaskContainer;
	private BatchUpdateTaskContainer batchUpdateTaskContainer;
	/**
	 * Fixed at construction; the batch containers exist only when it is true.
	 */
	private boolean isBatch;

	public OrmDBTasks(boolean isBatch,DBRoute dbRoute) {
		this.isBatch = isBatch;
		this.dbRoute = dbRoute;
		if (this.isBatch) {
			this.batchInsertTaskContainer = new BatchInsertTaskContainer(dbRoute);
			this.batchUpdateTaskContainer = new BatchUpdateTaskContainer(dbRoute);
		}
	}
	/**
	 * In batch mode only the input values and oid reach the container; outputValues are passed
	 * only on the single-statement path.
	 */
	public void insert(DbMetadataTable table, IColumnValuePair[] inputValues,IColumnValuePair[] outputValues, IColumnValuePair oid) {
		if (this.isBatch) {
			this.batchInsertTaskContainer.insert(table, inputValues, oid);
		} else {
			this.addDbTasks(CRUDHelper.insert(this.dbRoute,table, inputValues,outputValues, oid));
		}
	}
	/**
	 * originalVersion is passed only on the non-batch path; the batch container gets just the
	 * values and oid.
	 */
	public void update(DbMetadataTable table, IColumnValuePair[] inputValues, IColumnValuePair oid,IColumnValuePair originalVersion) {
		if (this.isBatch) {
			this.batchUpdateTaskContainer.update(table, inputValues, oid);
		} else {
			this.addDbTasks(CRUDHelper.update(this.dbRoute,table, inputValues, oid, originalVersion));
		}
	}
	/**
	 * Deletes never go through a batch container, even in batch mode.
	 */
	public void delete(DbMetadataTable table,Object[] oids, Object[] originalVersions) {
		this.addDbTasks(CRUDHelper.delete(this.dbRoute,table, oids, originalVersions));
	}
	/**
	 * Insert tasks are appended before update tasks. Each container is set to null after draining,
	 * so a repeated commit does not add its tasks twice.
	 */
	public void commitDbTask(){
		if(this.batchInsertTaskContainer!=null){
			for(IDatabaseTask dbTask : this.batchInsertTaskContainer.createTasks()){
				addDbTask(dbTask);
			}
			this.batchInsertTaskContainer = null;
		}
		if(this.batchUpdateTaskContainer!=null){
			for(IDatabaseTask dbTask : this.batchUpdateTaskContainer.createTasks()){
				addDbTask(dbTask);
			}
			this.batchUpdateTaskContainer = null;
		}
		executeDbTasks(this.lstSqlObj);
	}
	//执行数据库任务：按级别排序后依次执行
    private void executeDbTasks(List<IDatabaseTask> tasks) {
		// Collections.sort is stable, so tasks of equal level run in the order they were added,
		// and lower levels run first, e.g. level 0 before level 1.
		Collections.sort(tasks, new Comparator<IDatabaseTask>() {
				@Override
				public int compare(IDatabaseTask o1, IDatabaseTask o2) {
					return Integer.compare(o1.getLevel(), o2.getLevel());
				}
			});
    	for(IDatabaseTask item:tasks){
    		item.execute();
    	}
    }
	//添加任务
	private void addDbTasks(Collection<SqlTask> dbTasks) {
		for(SqlTask task:dbTasks){
			this.addDbTask(task);
    	}
	}
	//添加一个数据库任务
	private void addDbTask(IDatabaseTask dbTask){
		this.lstSqlObj.add(dbTask);
	}
}
