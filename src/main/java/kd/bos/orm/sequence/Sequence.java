/*
 * Base for database-specific id sequences: subclasses fill the SQL templates, and the shared code
 * checks for tables and sequence objects, creates a missing sequence above the table's current
 * maximum key, and hands out blocks of consecutive ids. getSequence runs the subclass's sequence
 * query in its own new transaction for a single start value, then expands it to count ids. On
 * failure it creates the missing sequence with autoCreateSequence and retries once. Creation is
 * serialized per instance by a lock, with hasSequence re-checked inside it. repairSequence reads
 * the next value and passes it to the subclass's repairMaxValue.
 */
package kd.bos.orm.sequence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;

/**
 * 各数据库类型差异实现
 */
public abstract class Sequence {
	/**
	 * Floor for a new sequence's start: getTableMaxSeq never returns less, so a new sequence
	 * starts at 100001 or above.
	 */
	static final int SYSTEM_MAX_VALUE=100000;
	/**
	 * Per-instance lock guarding autoCreateSequence, so two threads using the same Sequence cannot
	 * both create it.
	 */
	private Lock lock = new ReentrantLock();
	/**
	 * Templates filled by each subclass's constructor: the object and table queries take an
	 * upper-cased name as :A, createSql is formatted with the sequence name and start value,
	 * sqlSequenceQuery with the sequence name, and sqlPkQuery takes the upper-cased table name.
	 */
	protected String sqlSequenceObjectQuery;
	protected String createSql;
	protected String sqlSequenceQuery;
	protected String sqlTableQuery;
	protected String sqlPkQuery;

	protected DBRoute dbRoute;
	
	public Sequence(DBRoute dbRoute) {
		this.dbRoute=dbRoute;
	}
	
	public boolean hasTableExists(String tableName){
        // Parameter type 12 is java.sql.Types.VARCHAR; a first column that is null or not positive
        // counts as absent.
        return DB.query(dbRoute, sqlTableQuery, new Object[]{new SqlParameter(":A", 12, tableName.toUpperCase())}, new ResultSetHandler<Boolean>(){
            public Boolean handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    Object count = rs.getObject(1);
                    return (count != null) && (((Number)count).intValue() > 0);
                }
                return false;
            }
        });
    }
	
	public long getTableMaxSeq(String tableName){
        // An empty name yields the floor without any query.
        if (StringUtil.isEmpty(tableName))
            return 100000L;
        if (hasTableExists(tableName)){
            // Looks up the key column name; when no row comes back the handler returns Boolean
            // false as a marker, which the next check turns into the floor.
            Object pkField = DB.query(this.dbRoute, this.sqlPkQuery, new Object[] { tableName.toUpperCase() }, new ResultSetHandler<Object>(){
	            public Object handle(ResultSet rs) throws Exception {
	                if (rs.next()) {
	                    return rs.getObject(1);
	                }
	                return Boolean.valueOf(false);
	            }
	        }
            );
            if ((pkField == null) || (pkField instanceof Boolean))
                return SYSTEM_MAX_VALUE;
            // Column and table names are inserted as text, e.g. key fid on t_a gives select
            // max(t.fid) from t_a t.
            String sql = String.format("/*dialect*/ select max(t.%s) from %s t", pkField, tableName);
            long maxValueLong = SYSTEM_MAX_VALUE;
            Object maxValue = DB.query(this.dbRoute, sql, null, new ResultSetHandler<Object>()
            {
                public Object handle(ResultSet rs) throws Exception
                {
                    if (rs.next()) {
                        return rs.getObject(1);
                    }
                    return Boolean.valueOf(false);
                }
            });
            // An empty table gives a null max and so the floor; otherwise the result is at least
            // the floor, e.g. a max of 250 gives 100000 and 250000 gives 250000.
            if ((maxValue == null) || ((maxValue instanceof String)))
                return SYSTEM_MAX_VALUE;

            maxValueLong = Long.parseLong(maxValue.toString());
            return Math.max(maxValueLong, SYSTEM_MAX_VALUE);
        }
        return SYSTEM_MAX_VALUE;
    }
	
	public String getSequenceNameByKey(String tableName) {
		// Example: t_order gives Z_order and bd_unit gives Z_bd_unit; only a lower-case t_ prefix
		// is stripped.
		if (tableName.startsWith("t_"))
			return "Z_" + tableName.substring(2);
		return "Z_" + tableName;
	}
	
	/** 修复序列号：重新赋予序列号表的最大号 */
	abstract void repairMaxValue(String seqName, String tableName, long seqValue) throws SQLException;
	
	/**
	 * 是否序列已存在
	 */
	public boolean hasSequence(String seqName){
        return DB.query(dbRoute, sqlSequenceObjectQuery, new Object[]{new SqlParameter(":A", 12, seqName.toUpperCase())}, new ResultSetHandler<Boolean>(){
            public Boolean handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    Object count = rs.getObject(1);
                    return (count != null) && (((Number)count).intValue() > 0);
                }
                return false;
            }
        });
    }
	
	/**
	 * 创建序列号表
	 */
	public void autoCreateSequence(String seqName, String tableName) {
		if (StringUtil.isEmpty(tableName)) {
            throw new KDException(BosErrorCode.variableNotValid, new Object[] { "tableName is empty" });
        }
		// Checked before locking, so a name over 30 characters is rejected without touching the
		// database.
		if (seqName.length() > 30)
			throw new KDException(BosErrorCode.variableNotValid, new Object[] { 
				String.format("哦，真糟糕，为表%s建立的序列%s时发现表名称太长了（超过了30个字符），尝试在BOS设计器中修订表名称。", tableName, seqName) }
			);
		lock.lock();
		try {
			// Re-checked under the lock, so a thread that waited while another created the
			// sequence returns without creating it again.
			if (hasSequence(seqName))
				return;
			// Starts one above the table maximum, e.g. 100001 for an empty table, so new ids do
			// not collide with existing keys.
			long currentValue = getTableMaxSeq(tableName) + 1L;
			String createSql = String.format(this.createSql, new Object[]{seqName, Long.valueOf(currentValue)});
			try {
				DB.execute(this.dbRoute, createSql, null);
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s. seqName:%s", new Object[] { e.getMessage(), seqName }) });
			}
		} finally {
			lock.unlock();
		}
	}
	
	public <T> T[] getSequence(T[] a, String key, int count) {
		String seqName = getSequenceNameByKey(key);
		String sqlSequenceQuery = String.format(this.sqlSequenceQuery, seqName);
		try {
			// Runs in its own new transaction, so the ids fetched and any rollback on failure are
			// kept apart from the caller's transaction.
			TXHandle h=TX.requiresNew("getSequence");
			try {
		        // Type 4 is java.sql.Types.INTEGER.
		        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":count", 4, Integer.valueOf(count))};
		        // Only the first value comes from the database and the rest are made by adding i,
		        // e.g. start 500 with count 3 gives 500, 501, 502; a query with no rows gives a
		        // start of 0.
		        if (a.getClass().getComponentType() == Integer.class) {
		        	int seq= DB.query(this.dbRoute, sqlSequenceQuery, params, new ResultSetHandler<Integer>(){
		        		@Override
		                public Integer handle(ResultSet rs) throws Exception {
		                    if (rs.next()) {
		                        return rs.getInt(1);
		                    }
		                    return Integer.valueOf(0);
		                }
		            });
		        	Integer[] seqList=new Integer[count];
		        	for (int i=0; i<count; i++)
		        		seqList[i]=seq+i;
		        	return (T[])seqList;
		        } else {
		        	long seq=DB.query(dbRoute, sqlSequenceQuery, params, new ResultSetHandler<Long>(){
		        		@Override
		                public Long handle(ResultSet rs) throws Exception {
		                    if (rs.next()) {
		                        return rs.getLong(1);
		                    }
		                    return Long.valueOf(0L);
		                }
		            });
		        	Long[] seqList=new Long[count];
		        	for (int i=0; i<count; i++)
		        		seqList[i]=seq+i;
		        	return (T[])seqList;
		        }
			} catch (Exception e) {
				h.markRollback();
				throw e;
			} finally {
				h.close();
			}
		} catch (Exception e) {
			// A failure while the sequence exists is reported as is. Otherwise the sequence is
			// missing: it is created in a separate new transaction and getSequence is called
			// again. Errors carry the message of the first failure.
			if (hasSequence(seqName))
				throw new KDException(e, BosErrorCode.sQL, new Object[] {String.format("Error:%s", new Object[] { e.getMessage() })} );
			TXHandle h= TX.requiresNew("getSequence2");
			try {
				// The key is passed as the table whose maximum seeds the start value.
				autoCreateSequence(seqName, key);
			} catch (Exception e2) {
				h.markRollback();
				throw new KDException(e2, BosErrorCode.sQL, new Object[] {String.format("Error:%s", new Object[] { e.getMessage() })} );
			} finally {
				h.close();
			}
			try {
				// If this retry fails while the sequence exists, its own catch throws instead of
				// creating again, so there is at most one retry.
				return getSequence(a, key, count);
			}
			catch (Exception e2) {
				throw new KDException(e2, BosErrorCode.sQL, new Object[] {String.format("Error:%s", new Object[] { e.getMessage() })} );
			}
		}
	}
	
	/**
	 * 修复
	 */
	public <T> void repairSequence(T[] a, String key, String seqName, String tableName, boolean isInt32){
		long seqValue;
        // Fetching one value also consumes it; e.g. if it returns 120, repairMaxValue receives
        // 121.
        if (isInt32)
            seqValue = ((Number)getSequence(a, key, 1)[0]).intValue();
        else{
            seqValue = ((Number)getSequence(a, key, 1)[0]).longValue();
        }
        seqValue += 1L;
        try {
            repairMaxValue(seqName, tableName, seqValue);
            return;
        }
        catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[] { e.getMessage() }) });
        }
	}
	
	/**
	 * A subclass returning false tells SequenceReader.getSequences to skip its repair check.
	 */
	public boolean repairMaxSeq() {return true;}
}
