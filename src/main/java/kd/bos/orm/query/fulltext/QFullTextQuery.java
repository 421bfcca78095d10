/*
 * Answers field-based searches on ORM entities with plain parameterized SQL and reports whether
 * full-text search is switched on. Each query method resolves the entity through the shared type
 * cache, climbs from entry types to the root bill type to pick the database route, and builds a
 * SELECT on the property's table. inQuery does exact IN matching, queryNormal and queryLang build
 * LIKE clauses through add2SQL, and queryPropertyValueByPKs maps primary keys back to property
 * values. parseIds turns the first result column into Long or String values. The static enable
 * flag is computed at class load and recomputed by configuration listeners.
 */
package kd.bos.orm.query.fulltext;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class QFullTextQuery {
	/**
	 * 全文检索配置项 fulltext.server.base，按 Properties 格式解析。
	 * 如果未配置，则关闭全文检索
	 */
	private static final String bos_fulltext_server = "fulltext.server.base";
	private static final Object[] emptyIds = new Object[0];
	/**
	 * Volatile because listener callbacks write it on whatever thread delivers the change, while
	 * isFullTextEnable reads it from query threads.
	 */
	private static volatile boolean enableFT = false;
	private static final Log log = LogFactory.getLog(QFullTextQuery.class);
	
    private Map<String, IDataEntityType> entityTypeCache;

	

	static {
		// Listeners are registered only when the server property is non-empty at class load; with
		// an empty value the flag stays false and no change is observed afterwards.
		String configValue = System.getProperty(bos_fulltext_server);
		if (StringUtils.isEmpty(configValue)) {
			enableFT = false;
		} else {

			enableFT = isCofigFullTextEnable(configValue);
			// 监听bos_fulltext_server变化
			ConfigurationUtil.observeChange(bos_fulltext_server,
					new ConfigurationChangeListener() {
						public void onChange(Object key, Object newValue) {
							// The callback ignores newValue and re-reads the system property, so
							// the flag always reflects the current combined configuration.
							String configValueChange = System
									.getProperty(bos_fulltext_server);
							enableFT = isCofigFullTextEnable(configValueChange);
						}
					});
			// 监听fulltext.enable变化
			ConfigurationUtil.observeChange("fulltext.enable",
					new ConfigurationChangeListener() {
						// A change to fulltext.enable re-runs the same check, because the result
						// depends on both properties.
						public void onChange(Object key, Object newValue) {
							String configValueChange = System
									.getProperty(bos_fulltext_server);
							enableFT = isCofigFullTextEnable(configValueChange);
						}
					});

		}
	}

	private static boolean isCofigFullTextEnable(String configValue) {
		Properties prop = new Properties();
		StringReader reader = new StringReader(configValue);
		try {
			// On a parse error the failure is only logged and evaluation continues with whatever
			// keys were read, so a missing enable key defaults to true below.
			prop.load(reader);
		} catch (IOException e) {
			log.error("key:" + bos_fulltext_server + "value:" + configValue
					+ "配置解析错误，请查看配置是否正确。" + e.getMessage());
		}
		String enableStr = prop.getProperty("enable");
		if (StringUtils.isEmpty(enableStr)) {
			enableStr = "true";
		}
		// Both conditions must hold: fulltext.enable must be exactly "true", and enable must parse
		// as true ignoring case. For example "enable=false" gives false, while "host=x" with
		// fulltext.enable=true gives true.
		return "true".equals(System.getProperty("fulltext.enable"))
				&& Boolean.valueOf(enableStr);
	}

	static FullTextQuery ft() {
		return FullTextFactory.getFullTextQuery();
	}

	static QFullTextQuery db(Map<String, IDataEntityType> entityTypeCache) {
		return new QFullTextQuery(entityTypeCache);
	}

	public static boolean isFullTextEnable() {
		return enableFT;
	}

	private QFullTextQuery(Map<String, IDataEntityType> entityTypeCache) {
		this.entityTypeCache = entityTypeCache;
	}

	/**
	 * Returns primary keys of rows whose property equals any of the given values; an empty array
	 * short-circuits to the shared empty result without touching the database.
	 */
	Object[] inQuery(String entityName, String propertyName, Object[] values) {
		if (values.length == 0) {
			return emptyIds;
		}
		IDataEntityType dt = ORMConfiguration.getDataEntityType(entityName, entityTypeCache);
		
		// 获取单据表
		IDataEntityType billRootDT = dt;
		// Entry types have no route of their own, so the loop climbs parents until it reaches the
		// bill type whose route key is used.
		while (ORMConfiguration.isEntryEntityType(billRootDT)) {
			billRootDT = billRootDT.getParent();
		}
		DBRoute dbRoute = DBRoute.of(billRootDT.getDBRouteKey());
		IDataEntityProperty dp = dt.getProperties().get(propertyName);
		String field = dp.getAlias();
		String pk = dt.getPrimaryKey().getAlias();

		StringBuilder sqlSb = new StringBuilder();
		sqlSb.append("/*ORM*/ /*dialect*/SELECT " + pk + " FROM " + getTable(dp) + " WHERE ");
		sqlSb.append(field + " IN (");
		int len = values.length;
		List<Object> plist = new ArrayList<>(len);
		// Three values produce "field IN (?,?,?) " with the values bound in the same order.
		for (int i = 0; i < len; i++) {
			if (i < len - 1) {
				sqlSb.append("?,");
			} else {
				sqlSb.append("?");
			}
			plist.add(values[i]);
		}
		sqlSb.append(") ");
		return DB.query(dbRoute, sqlSb.toString(), plist.toArray(),
				rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
	}

	/**
	 * The reverse lookup: given primary keys it returns the property's values, typed by the
	 * property rather than by the key.
	 */
	Object[] queryPropertyValueByPKs(String entityName, String propertyName, Object[] values) {
		if (values == null || values.length == 0) {
			return new Object[0];
		}
		IDataEntityType dt = ORMConfiguration.getDataEntityType(entityName, entityTypeCache);
		
		// 获取单据表
		IDataEntityType billRootDT = dt;
		while (ORMConfiguration.isEntryEntityType(billRootDT)) {
			billRootDT = billRootDT.getParent();
		}
		DBRoute dbRoute = DBRoute.of(billRootDT.getDBRouteKey());
		IDataEntityProperty dp = dt.getProperties().get(propertyName);
		

		String sql = "/*ORM*/ /*dialect*/SELECT " + dp.getAlias() + " FROM " + getTable(dp) + " WHERE "
				+ dt.getPrimaryKey().getAlias() + " IN (";
		StringBuilder sb = new StringBuilder(values.length * 2);
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		sql += sb.toString() + ")";

		return DB.query(dbRoute, sql, values,
				rs -> parseIds(rs, dp.getPropertyType() != String.class));
	}

	/**
	 * Values are combined with OR, each becoming one LIKE clause or, for multi-value input, an AND
	 * group.
	 */
	Object[] queryNormal(String entityName, String propertyName, String[] values, boolean isMultiValue) {
		IDataEntityType dt = ORMConfiguration.getDataEntityType(entityName, entityTypeCache);


		// 获取单据表
		IDataEntityType billRootDT = dt;
		while (ORMConfiguration.isEntryEntityType(billRootDT)) {
			billRootDT = billRootDT.getParent();
		}
		DBRoute dbRoute = DBRoute.of(billRootDT.getDBRouteKey());
		IDataEntityProperty dp = dt.getProperties().get(propertyName);
		String field = dp.getAlias();
		String pk = dt.getPrimaryKey().getAlias();
		
		String sql = "/*ORM*/ /*dialect*/SELECT " + pk + " FROM " + getTable(dp) + " WHERE ";
		List<Object> plist = new ArrayList<>(values.length);
		for (String value : values) {
			sql += add2SQL(field, value, isMultiValue, plist);
		}
		return DB.query(dbRoute, sql, plist.toArray(),
				rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
	}

	Object[] queryLang(String entityName, String propertyName, Lang lang, String[] values, boolean isMultiValue) {
		IDataEntityType dt = ORMConfiguration.getDataEntityType(entityName, entityTypeCache);

		// Language-specific text lives in the item table of the multilanguagetext collection,
		// filtered by its localeid column.
		ICollectionProperty localeProperty = (ICollectionProperty) dt.getProperties().get("multilanguagetext");
		String localeField = localeProperty.getItemType().getProperties().get("localeid").getAlias();
		
		String field = dt.getProperties().get(propertyName).getAlias();
		String pk = dt.getPrimaryKey().getAlias();
		String table = localeProperty.getItemType().getAlias();
		String tableGroup = localeProperty.getTableGroup();
		if (tableGroup != null && tableGroup.length() > 0) {
			table += '_' + tableGroup;
		}
		
		// The locale placeholder comes first in the SQL, but the language is inserted at index 0
		// only after the loop, because add2SQL uses an empty plist to detect the first clause and
		// would otherwise prefix it with OR.
		String sql = "/*ORM*/ /*dialect*/SELECT " + pk + " FROM " + table + " WHERE " + localeField + "=? AND (";
		List<Object> plist = new LinkedList<>();
		for (String value : values) {
			sql += add2SQL(field, value, isMultiValue, plist);
		}
		sql += ')';
		plist.add(0, lang.toString());

		IDataEntityType billRootDT = dt;
		while (ORMConfiguration.isEntryEntityType(billRootDT)) {
			billRootDT = billRootDT.getParent();
		}
		return DB.query(DBRoute.of(billRootDT.getDBRouteKey()), sql, plist.toArray(),
				rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
	}

	/**
	 * SQL 模糊匹配
	 *
	 * @param field        字段名
	 * @param value        值(关键化)
	 * @param isMultiValue 是否多值匹配
	 * @param plist        预处理参数
	 * @return SQL
	 */
	private String add2SQL(String field, String value, boolean isMultiValue, List<Object> plist) {
		// Input "a b" as a multi-value yields "(f LIKE ? AND f LIKE ?)" when the split returns two
		// parts; each part is escaped before the wildcard is appended so user wildcards match
		// literally.
		String sql = "";
		if (!plist.isEmpty()) {
			sql += " OR ";
		}
		if (isMultiValue) {
			String[] andVS = QMatches.splitMultiValue(value);
			sql = sql + '(';
			for (int i = 0; i < andVS.length; i++) {
				if (i > 0) {
					sql = sql + " AND ";
				}
				sql = sql + field + " LIKE ?";
				String v = QMatches.appendWildcard(QMatches.escapeWildcard(andVS[i]));
				plist.add(v);
			}
			sql += ')';
		} else {
			sql += field + " LIKE ?";
			value = QMatches.appendWildcard(QMatches.escapeWildcard(value));
			plist.add(value);
		}
		return sql;
	}

	/**
	 * Only the first column is read; each row adds one id in result order.
	 */
	private Object[] parseIds(ResultSet rs, boolean isNumber) throws Exception {
		List<Object> list = new LinkedList<Object>();
		if (isNumber) {
			while (rs.next()) {
				list.add(rs.getLong(1));
			}
		} else {
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		}
		if (list.size() == 0) {
			// Empty results share one static array, so callers must not write into it.
			return emptyIds;
		}
		Object[] ret = new Object[list.size()];
		int i = 0;
		for (Object id : list) {
			ret[i++] = id;
		}
		return ret;
	}
	
	/**
	 * The table is the owning type's alias plus "_" and the property's table group when one is
	 * set, e.g. alias T_X with group A gives T_X_A.
	 */
	private String getTable(IDataEntityProperty dp) {
		String table = dp.getParent().getAlias();
		String tableGroup = dp.getTableGroup();
		if (tableGroup != null && tableGroup.length() > 0) {
			table += '_' + tableGroup;
		}
		return table;
	}

}
