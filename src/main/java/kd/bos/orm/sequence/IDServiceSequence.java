/*
 * Sequence that takes ids from the DB id generators instead of database sequence objects, shared
 * as one instance with no route. getSequence copies the generated ids into boxed arrays of count
 * entries. repairMaxSeq returns false and repairMaxValue does nothing.
 */
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class IDServiceSequence extends Sequence {
	final static boolean enableIDService = true;
	static final IDServiceSequence instance = new IDServiceSequence(null);
	private IDServiceSequence(DBRoute dbRoute) {
		super(dbRoute);
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] getSequence(T[] emptyArrayForType, String tableName, int count) {
		// Any component type other than Integer takes the long path and yields a Long array.
		Class<?> type=emptyArrayForType.getClass().getComponentType();
		if (type == Integer.class) {
			int[] ids = DB.genIntIds(tableName, count);
			Integer[] ret=new Integer[count];
			for (int i=0; i<count;i++)
				ret[i]=ids[i];
			return (T[])ret;
		} else {
			long ids[] = DB.genLongIds(tableName, count);
			Long[] ret=new Long[count];
			for (int i=0; i<count; i++)
				ret[i]=ids[i];
			return (T[])ret;
		}
	}
	@Override public boolean repairMaxSeq() {return false;}
	@Override public void repairMaxValue(String seqName, String tableName, long seqValue) {}
}
