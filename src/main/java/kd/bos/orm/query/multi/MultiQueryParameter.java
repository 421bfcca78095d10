/*
 * Holds the inputs of one multi-object query; MultiQueryBuilder reads them and also overwrites
 * selectFields and the filter arrays. The constructor splits the single filter array into
 * joinFilters and whereFilters through detachFilters, and both stay null when that array is null
 * or empty.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

class MultiQueryParameter {

	DBRoute dbRoute;
	IDataEntityType entityType;
	String selectFields;
	boolean shouldSelectPK;
	QFilter[] joinFilters;
	QFilter[] whereFilters;
	String groupBys;
	QFilter[] havings;
	String orderBys;
	int top;
	Map<String, IDataEntityType> entityTypeCache;
	ORMHint ormHint;
	Distinctable distinctable;

	/**
	 * The filters argument is not stored as given; only its split pieces end up in the fields.
	 */
	MultiQueryParameter(DBRoute dbRoute, IDataEntityType entityType, String selectFields, boolean shouldSelectPK,
			QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int top,
			Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, Distinctable distinctable) {

		this.dbRoute = dbRoute;
		this.entityType = entityType;
		this.selectFields = selectFields;
		this.shouldSelectPK = shouldSelectPK;
		this.groupBys = groupBys;
		this.havings = havings;
		this.orderBys = orderBys;
		this.top = top;
		this.entityTypeCache = entityTypeCache;
		this.ormHint = ormHint;
		this.distinctable = distinctable;

		// 对filter预处理（连接过滤条件和普通过滤条件）
		detachFilters(filters);
	}

	// 拆分成连接过滤器和查询过滤器，而且都先按一般查询出来处理
	private void detachFilters(QFilter[] filters) {

		// Each non-null filter is copied and recombined, and each resulting piece goes to the join
		// or where list by isJoinFilter; null entries are dropped.
		if (filters != null && filters.length > 0) {
			List<QFilter> joinRecombies = new ArrayList<>();
			List<QFilter> whereRecombies = new ArrayList<>();
			for (QFilter filter : filters) {
				if (filter == null) {
					continue;
				}
				for (QFilter copy : filter.copy().recombine()) {
					if (copy.isJoinFilter()) {
						joinRecombies.add(copy);
					} else {
						whereRecombies.add(copy);
					}
				}
			}

			joinFilters = joinRecombies.toArray(new QFilter[joinRecombies.size()]);
			whereFilters = whereRecombies.toArray(new QFilter[whereRecombies.size()]);
		}
	}

	/**
	 * Describes the route, select fields, key flag and the non-null filter groups; group-by,
	 * order-by and top are not shown.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(512);
		sb.append(entityType.getName() + "@" + dbRoute + ": ");

		sb.append("SELECT " + selectFields+", ");
		sb.append("APPEND-PK "+shouldSelectPK);

		if (joinFilters != null) {
			sb.append(", JOIN-FILTERS " + Arrays.asList(joinFilters));
		}
		if (whereFilters != null) {
			sb.append(", WHERE-FILTERS " + Arrays.asList(whereFilters));
		}
		if (havings != null) {
			sb.append(", HAVINGS " + Arrays.asList(havings));
		}

		return sb.toString();
	}
}
