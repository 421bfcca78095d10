/*
 * Assigns primary keys to data entities that lack one, and hands out ids of several kinds.
 * autoSetPrimaryKey walks the entity tree with OrmUtils.DataEntityWalker. For each entity type
 * with a primary key, it collects the entities whose key is null, empty or zero and fills them in
 * order from one batch. Numeric keys come from getSequences, string keys from global long ids
 * encoded with Base39Coder, and UUID keys from random UUIDs. Numeric ids come from the sequence
 * field, which the constructor sets to the shared IDServiceSequence.
 */
package kd.bos.orm.sequence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DataEntityWalkerEventArgs;
import kd.bos.dataentity.entity.DataEntityWalkerListner;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.id.Base39Coder;

public class SequenceReader {
	private static final int SYSTEM_MAX_VALUE = 100000;
	private Sequence sequence;
	private DBRoute dbRoute;
	
	public SequenceReader(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
		// The route is kept for existRecodes; ids are taken from the shared IDServiceSequence
		// instance.
		sequence=IDServiceSequence.instance;
	}
    
	/**
	 * 生成客户端全局唯一内部ID号（UUID，36位长度）
	 */
	public static UUID[] getGuidSequence(int len) {
		// len must not be negative; zero gives an empty array.
		UUID[] ids=new UUID[len];
		for (int i=0; i<len;i++)
			ids[i]=UUID.randomUUID();
		return ids;
	}
	/**
	 * 生成全局唯一内部ID号（String）
	 */
	public static String[] getStringSequence(int len){ 
        String[] ids=new String[len];
        int i=0;
        // Each global long id becomes one string, in the order returned.
        for (long id: DB.genGlobalLongIds(len))
        	ids[i++]=Base39Coder.toString(id);
    	return ids;
	}

    private boolean existRecodes(String tableName){
        String sql = "select top 1 1 from " + tableName;
        // True when a first row exists; an empty table gives false.
        boolean existFirstRow = DB.query(dbRoute, sql, null, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                if(rs.next())
                    return rs.getInt(1) > 0;
                return false;
            }
        });
        return existFirstRow;
    }

    private <T> void setPropValue(List<Object> toDoList, ISimpleProperty pkProperty, T[] pkValues) {
        int i = 0;
        for (Object item : toDoList) {
            pkProperty.setValue(item, pkValues[i]);
            i++;
        }
    }

    private void setPropValue(List<Object> toDoList, ISimpleProperty pkProperty, String[] pkValues) {
        int i = 0;
        for (Object item : toDoList) {
            pkProperty.setValue(item, pkValues[i]);
            i++;
        }
    }

    private void setPropValue(List<Object> toDoList, ISimpleProperty pkProperty, UUID[] pkValues) {
        int i = 0;
        for (Object item : toDoList) {
            pkProperty.setValue(item, pkValues[i]);
            i++;
        }
    }

	private <T> void setPrimaryKey(Object[] dataEntities, ISimpleProperty pkProperty, String tableName){
		List<Object> toDoList = new ArrayList<Object>();
		for (Object dataEntity : dataEntities) {
			// Null slots are skipped; a key counts as unset when it is null, an empty string or a
			// number equal to 0, so entities with existing keys keep them.
			if (dataEntity == null) continue;
			T currentValue = (T)pkProperty.getValueFast(dataEntity);
            if (currentValue == null
                    || (currentValue instanceof String && ((String) currentValue).length() == 0)
                    || (currentValue instanceof Number && ((Number) currentValue).longValue() == 0))
                toDoList.add(dataEntity);
		}
        if (toDoList.size() > 0) {
            // The declared type picks the generator: primitive int and long get sequence ids,
            // String and UUID get global ids, and any other type, boxed Integer or Long included,
            // is left unset.
            Class<?> type = pkProperty.getPropertyType();
            if (type == int.class) {
                setPropValue(toDoList, pkProperty, getSequences(new Integer[0], tableName, toDoList.size()));
            } else if (type == long.class){
                setPropValue(toDoList, pkProperty, getSequences(new Long[0], tableName, toDoList.size()));
            } else if (type == String.class){
                setPropValue(toDoList, pkProperty, getStringSequence(toDoList.size()));
            } else if (type == UUID.class){
                setPropValue(toDoList, pkProperty, getGuidSequence(toDoList.size()));
            }
        }
	}

    private static String getSequenceName(IDataEntityType dt) {
        return dt.getName();
    }

    @SuppressWarnings("unused")
	private <T> void repairMaxSeq(T[] iret, T[] a, String key, int count) {
        // Runs only for a table with rows: repairMaxValue is called with 100001, and a fresh block
        // of count ids is copied over iret in place.
        if (existRecodes(key)){
            String seqName = sequence.getSequenceNameByKey(key);
            try{
                sequence.repairMaxValue(seqName, key, (SYSTEM_MAX_VALUE + 1));
            } catch (SQLException e){
                throw new RuntimeException("repairMaxValue error", e);
            }
            T[] fresh = sequence.getSequence(a, key, count);
            System.arraycopy(fresh, 0, iret, 0, Math.min(fresh.length, iret.length));
        }
    }

	@SuppressWarnings("unchecked")
	public <T> T[] getSequences(T[] a, String tableName, int count) {
		// A first id of 100001 is the start autoCreateSequence gives when the table maximum was at
		// or below the floor, so that case goes to the repair step.
		T[] iret = sequence.getSequence(a, tableName, count);
        if (sequence.repairMaxSeq()) {
            if (a.getClass().getComponentType() == Integer.class) {
                if (((Integer) iret[0]) == (SYSTEM_MAX_VALUE + 1)) {
                    repairMaxSeq(iret, a, tableName, count);
                }
            }
            else {
                if (((Long) iret[0]) == (SYSTEM_MAX_VALUE + 1)) {
                    repairMaxSeq(iret, a, tableName, count);
                }
            }
            return SetValueHandler.getValue(a, iret);
        }
		return iret;
	}

	public void autoSetPrimaryKey(Object[] dataEntities, IDataEntityType entityType) {
		// Arrays.asList wraps the array without copying, so both overloads share one walk.
		autoSetPrimaryKey(Arrays.asList(dataEntities), entityType);
	}
	
    public void autoSetPrimaryKey(List<? extends Object> dataEntities, IDataEntityType entityType) {
    	DataEntityWalkerListner action=new DataEntityWalkerListner(){
			@Override
			public void callback(DataEntityWalkerEventArgs e) {
				// Called for each entity type the walk finds; types without a primary key are
				// skipped, and the type alias serves as the table name for sequence ids.
				ISimpleProperty pkProperty = e.getDataEntityType().getPrimaryKey();
				if (pkProperty != null) {
					setPrimaryKey(e.toArray(), pkProperty, e.getDataEntityType().getAlias());
				}
			}
    	};
    	OrmUtils.DataEntityWalker(dataEntities, entityType, action, true);
    }
}
