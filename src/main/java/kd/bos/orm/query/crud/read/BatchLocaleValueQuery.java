/*
 * Loads multilingual field values for many handlers with grouped SQL queries and passes each
 * handler its values. batchQueryAndSet groups handlers by the entity type that owns their field,
 * collecting properties, ids and handlers in a QueryInfo. When a group reaches the configured
 * batch size it is queued, and a new group starts for that type. queryAndSet then runs one SELECT
 * per group on the type's "_L" table and fills LocaleString maps keyed by field alias and id. It
 * calls each matching handler with the values and each locale's FPkId, and both methods close a
 * trace span in finally.
 */
package kd.bos.orm.query.crud.read;

import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.lang.Lang;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.crud.read.DynamicObjectParser.LangField;
import kd.bos.orm.query.crud.read.DynamicObjectParser.SetLangHandler;
import kd.bos.orm.query.multi.ReuseDBRoute;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

class BatchLocaleValueQuery {

	/**
	 * Number of Lang values, used only as the initial capacity of each handler's locale-to-FPkId
	 * map.
	 */
	private static final int lang_length = Lang.values().length;

	/**
	 * One query group for a single entity type: properties and ids are sets so repeats add
	 * nothing, while handles is a list that keeps every handler, even ones sharing an id.
	 */
	class QueryInfo{
		IDataEntityType dt;
		DBRoute dbRoute;

		Set<IDataEntityProperty> properties = new HashSet<>();
		Set<Object> fkIds = new HashSet<>();

		List<SetLangHandler> handles = new LinkedList<>();

		QueryInfo(IDataEntityType dt, DBRoute dbRoute) {
			this.dt = dt;
			this.dbRoute = ReuseDBRoute.useDBRoute(dt,dbRoute);
		}

		@Override
		public String toString(){
			return this.dt.getName()+":"+this.properties.toString();
		}
	}

	void batchQueryAndSet(List<SetLangHandler> handlers, final DBRoute dbRoute, final int top) {
		TraceSpan ts = Tracer.create("ORM","BatchLocaleValueQuery_batchQueryAndSet");
		Throwable primaryError = null;

		try{
			// Maximum number of distinct ids in one group before it is queued for its own query.
			int batchSize = ORMConfiguration.getOptimization().getRoleOnCostThreshold();
			List<QueryInfo> qiList = new LinkedList<>();
			Map<IDataEntityType, QueryInfo> queryMap = new HashMap<>();
			QueryInfo qi;
			IDataEntityType dt;
			for (SetLangHandler handler : handlers) {
				LangField lf = handler.getLangField();
				dt = lf.fieldItem.dp.getParent();
				qi = queryMap.get(dt);
				if(qi == null){
					qi = new QueryInfo(dt,dbRoute);
					queryMap.put(dt,qi);
				}
				qi.properties.add(lf.fieldItem.dp);
				qi.fkIds.add(lf.id);
				qi.handles.add(handler);
				// Checked after each add, and duplicates do not grow the set; with batchSize 2 and
				// ids 1, 1, 2 of one type, one group holds three handlers and ids {1, 2}, and the
				// next handler of that type opens a new QueryInfo.
				if(qi.fkIds.size() == batchSize){
					qiList.add(qi);
					queryMap.remove(dt);
				}
			}
			// Partial groups still in the map run after the full ones.
			qiList.addAll(queryMap.values());
			for(QueryInfo qii : qiList){
				queryAndSet(qii);
			}
		} catch (Throwable error) {
			// Kept so that a failure while closing the span is attached as suppressed instead of
			// replacing this error.
			primaryError = error;
			throw error;
		} finally {
			if (ts != null) {
				if (primaryError != null) {
					try {
						ts.close();
					} catch (Throwable closeError) {
						primaryError.addSuppressed(closeError);
					}
				} else {
					ts.close();
				}
			}

		}
	}

	private void queryAndSet(QueryInfo qi){
		SqlObject sql = new SqlObject();
		sql.appendSql("SELECT ");
		int i = 0;
		IDataEntityType dt = null;
		// Every property in a group shares one parent, so the first sets the table and the fixed
		// leading columns; row reading relies on key, FPkId and FLocaleId being columns 0, 1 and
		// 2, with fields from 3.
		for(IDataEntityProperty dp: qi.properties){
			if(i == 0){
				dt = dp.getParent();
				sql.appendSql(dt.getPrimaryKey().getAlias());
				sql.appendSql(",");
				sql.appendSql("FPkId");
				sql.appendSql(",");
				sql.appendSql("FLocaleId");
			}
			sql.appendSql(",");
			sql.appendSql(dp.getAlias());
			i++;
		}
		sql.appendSql(" FROM ");
		sql.appendSql(dt.getAlias()+"_L");
		sql.appendSql(" WHERE ");
		sql.appendSql(dt.getPrimaryKey().getAlias());
		int type;
		// Only long and int ids get numeric SQL types; every other id class is bound as VARCHAR.
		Class<?> idCls = dt.getPrimaryKey().getPropertyType();
		if(idCls == long.class || idCls == Long.class){
			type = Types.BIGINT;
		} else if(idCls == int.class || idCls == Integer.class){
			type = Types.INTEGER;
		} else {
			type = Types.VARCHAR;
		}
		// One id uses "=?"; for ids {5, 7} the loop writes " IN(?,?," and removeLast drops the
		// trailing comma before ")".
		if(qi.fkIds.size() == 1){
			sql.appendSql("=?");
			sql.addParam(new SqlParameter(type,qi.fkIds.iterator().next()));
		}else{
			sql.appendSql(" IN(");
			for(Object value : qi.fkIds){
				sql.appendSql("?,");
				sql.addParam(new SqlParameter(type,value));
			}
			sql.removeLast(1);
			sql.appendSql(")");
		}

		int fkSize = qi.fkIds.size();

		TraceSpan ts = Tracer.create("ORM", "BatchLocaleValueQuery_queryAndSet");
		Throwable traceError = null;

		try {
			DataSet ds = DB.queryDataSet("ORM", qi.dbRoute, "/*ORM*/ " + sql.getSql(), sql.getParams());
			Throwable dataSetError = null;

			try {
				Map<String, ILocaleString> localRowFieldMap = new HashMap<>(fkSize+1);
				Map<String, String> pkMap = new HashMap<>(fkSize+1);

				RowMeta meta = ds.getRowMeta();
				int col = meta.getFieldCount();
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					// Column 0 is the owning entity's key, which the handler side matches against
					// LangField.id.
					Object fkId = row.get(0);
					String pkId = row.getString(1);
					String localeId = row.getString(2);
					for (int j = 3; j < col; j++) {
						// Key is the lower-cased column alias plus the id, e.g. alias FName with
						// id 100 gives "fname#100"; the loop below builds the same key on the handler
						// side.
						String rowKey = meta.getFieldAlias(j).toLowerCase() +"#"+ fkId;
						String value = (String) row.get(j);
						ILocaleString existing = localRowFieldMap.get(rowKey);
						if(existing == null){
							existing = new LocaleString();
							localRowFieldMap.put(rowKey, existing);
						}
						// Each locale row adds one item to the field's LocaleString, and pkMap
						// records which FPkId row held that locale for this field and id.
						existing.setItem(localeId, value);
						pkMap.put(rowKey+"#"+localeId, pkId);
					}
				}

				for(SetLangHandler handler : qi.handles){
					LangField langField = handler.getLangField();
					String rowKey = langField.fieldItem.dp.getAlias().toLowerCase() +"#"+ langField.id;
					ILocaleString localeString = localRowFieldMap.get(rowKey);
					// Handlers with no matching rows are skipped, so setValue is never called for
					// them.
					if(localeString != null){
						Map<String,String> localePkIdMap = new HashMap<>(lang_length);
						for(String localeId : localeString.keySet()){
							localePkIdMap.put(localeId, pkMap.get(rowKey+"#"+localeId));
						}
						handler.setValue(localePkIdMap, localeString);
					}
				}
			} catch (Throwable error) {
				dataSetError = error;
				throw error;
			} finally {
				// The data set is closed even on failure, and a close error is added as suppressed
				// to the original one.
				if (ds != null) {
					if (dataSetError != null) {
						try {
							ds.close();
						} catch (Throwable closeError) {
							dataSetError.addSuppressed(closeError);
						}
					} else {
						ds.close();
					}
				}

			}

		} catch (Throwable error) {
			traceError = error;
			throw error;
		} finally {
			if (ts != null) {
				if (traceError != null) {
					try {
						ts.close();
					} catch (Throwable closeError) {
						traceError.addSuppressed(closeError);
					}
				} else {
					ts.close();
				}
			}

		}
	}
}
