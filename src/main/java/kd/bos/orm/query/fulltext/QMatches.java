/*
 * Builds full-text "ftlike" filters over one or more properties, and later expands them into
 * ordinary query filters. The public builders pack the property list and the value list into one
 * string. They store it in a QFilter whose property is a slot marker, "1" for single-value or "2"
 * for multi-value, and isFtlike, getMatchProperties and toQParameter decode it. toQParameter
 * groups the properties by the object path they belong to, and createQFilter turns each group into
 * plain "like" filters or into an "in" filter on ids found through the full-text index or the
 * database. Ids of related entities are walked back up to the root, and the per-object filters are
 * OR-ed into the returned parameter.
 */
package kd.bos.orm.query.fulltext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;

public class QMatches {

	/**
	 * Slot markers are stored in place of a property name; "2" means each value is a
	 * space-separated group whose words must all match.
	 */
	private final static String match_single_value_properties_solt = "1";
	private final static String match_multi_value_properties_solt = "2";
	/**
	 * Separators of the encoded form: properties are joined by ',', then a '#' follows, then the
	 * values are joined by '\b'.
	 */
	private final static char delim_property_value = '#';
	private final static char delim_property = ',';
	private final static char delim_value = '\b';
	
	/**
	 * Decoded form of an encoded match, holding the values to search and the property paths to
	 * search them in.
	 */
	private static class Match {	
		String[] values;
		String[] properties;
		
		Match(String[] values,String[] proeprties) {
			this.values = values;
			this.properties = proeprties;
		}
	}

	/**
	 * 转义值中的通配符%和_。
	 * @param wordValue 需转义的值
	 * @return 转义后的值，wordValue为null时返回null
	 */
	public static String escapeWildcard(String wordValue) {
		// For example, "a%b_c" becomes "a\%b\_c", so like matches these characters literally.
		return wordValue == null ? null : wordValue.replace("%", "\\%").replace("_", "\\_");
	}

	/**
	 * 按空格分割多值匹配的值。
	 * @param wordValues 需分割多值匹配的值
	 * @return String[]
	 */
	public static String[] splitMultiValue(String wordValues) {
		// Null or empty input yields a single blank value rather than an empty array.
		if (wordValues == null || wordValues.length() == 0) {
			return new String[] { " " };
		} else {
			// Tokens are cut at spaces and trimmed, and blank tokens are dropped, so "  red  car "
			// gives ["red","car"]; input made only of spaces gives an empty array.
			char[] splits = new char[] { ' ' };
			if (splits.length > 0) {
				List<String> ret = new ArrayList<String>();
				String split = new StringBuffer().append(splits).toString();
				char[] chs = wordValues.toCharArray();
				StringBuffer token = new StringBuffer();
				for (char ch : chs) {
					if (split.indexOf(ch) != -1) {
						if (token.toString().trim().length() > 0)
							ret.add(token.toString().trim());
						token.setLength(0);
					} else {
						token.append(ch);
					}
				}
				// The last token is added here only when the input does not end in a separator;
				// when it does, the loop has already flushed it.
				if ((split.indexOf(chs[chs.length - 1]) == -1)
						&& (token.toString().trim().length() > 0)) {
					ret.add(token.toString().trim());
				}
				return ret.toArray(new String[0]);
			} else {
				wordValues = wordValues.trim();
				return wordValues.length() == 0 ? new String[] { " " }
						: new String[] { wordValues };
			}
		}
	}
	
	/**
	 * 值中没有未转义的通配符%时，在开头和结尾加上通配符%。
	 * @param wordValue 匹配值
	 * @return String
	 */
	public static String appendWildcard(String wordValue) {
		if (wordValue == null)
			return null;
		boolean hasWildKey = false;
		char[] chs = wordValue.toCharArray();
		// A '%' counts as a wildcard only when the character before it is not a backslash, so
		// "a\%b" becomes "%a\%b%" while "ab%" is returned unchanged.
		for (int i = 0, n = chs.length; i < n; i++) {
			char ch = chs[i];
			if (ch == '%') {
				if (i != 0 && chs[i - 1] == '\\') {
					continue;// escaped.
				}
				hasWildKey = true;
				break;
			}
		}
		if (!hasWildKey)
			return new StringBuilder().append('%').append(wordValue)
					.append('%').toString();
		else
			return wordValue;
	}

	/**
	 * <pre>
	 * 值作为单词在给定的属性中匹配，多个值之间为or的关系。
	 * properties可以是关联实体的属性，形如 a.b.name。
	 * </pre>
	 * 
	 * @param values
	 *            匹配值组
	 * @param properties
	 *            属性
	 * @return QFilter
	 */
	public static QFilter ftlike(String[] values, String... properties) {
		// For example, ftlike(new String[]{"x","y"}, "name", "a.b.name") yields a filter with
		// property "1", comparator "ftlike" and value "name,a.b.name#x\by".
		return new QFilter(match_single_value_properties_solt, "ftlike",
				encodeMatch(new Match(values,properties)));
	}

	/**
	 * <pre>
	 * 值作为组在给定的属性中匹配。多组之间为or的关系，单组内按空格分割的各值之间为and的关系。
	 * properties可以是关联实体的属性，形如 a.b.name。
	 * </pre>
	 * 
	 * @param values
	 *            匹配组值组
	 * @param properties
	 *            属性
	 * @return QFilter
	 */
	public static QFilter ftlikeMultiValue(String[] values, String... properties) {
		return new QFilter(match_multi_value_properties_solt, "ftlike",
				encodeMatch(new Match(values, properties)));
	}

	/**
	 * <pre>
	 * 以match比较符构造单值匹配条件。
	 * </pre>
	 */
	@Deprecated
	public static QFilter match(String[] values, String... properties) {
		return new QFilter(match_single_value_properties_solt, "match",
				encodeMatch(new Match(values,properties)));
	}

	/**
	 * <pre>
	 * 以match比较符构造多值匹配条件。
	 * </pre>
	 */
	@Deprecated
	public static QFilter matchMultiValue(String[] value, String... properties) {
		return new QFilter(match_multi_value_properties_solt, "match",
				encodeMatch(new Match(value,properties)));
	}

	/**
	 * <pre>
	 * 判断条件是否为ftlike的匹配条件。
	 * </pre>
	 * 
	 * @param matchFilter
	 * @return boolean
	 */
	public static boolean isFtlike(QFilter matchFilter) {
		// Filters built by match or matchMultiValue use the comparator "match", so this method
		// does not report them as ftlike.
		return !matchFilter.isExpressValue() &&  "ftlike".equals(matchFilter.getCP().toLowerCase())
				&& isMatchSolt(matchFilter.getProperty());
	}

	/**
	 * <pre>
	 * 获取ftlike的各属性。
	 * </pre>
	 * 
	 * @param matchFilter
	 * @return String[]
	 */
	public static String[] getMatchProperties(QFilter matchFilter) {
		// Decodes the value without first checking isFtlike, so the filter must carry an encoded
		// match value.
		return decode(String.valueOf(matchFilter.getValue())).properties;
	}

	/**
	 * <pre>
	 * 此ftlike是否包含多个属性。
	 * 注：如只有一个属性或不是ftlike条件，返回false。
	 * </pre>
	 * 
	 * @param matchFilter
	 * @return boolean
	 */
	public static boolean isMultiPropertiesMatch(QFilter matchFilter) {
		if (isFtlike(matchFilter)) {
			Match m = decode(String.valueOf(matchFilter.getValue()));
			return m.properties == null ? false : m.properties.length > 1;
		} else {
			return false;
		}
	}

	/**
	 * <pre>
	 * 按主键查询属性的值。
	 * 同 QFullTextQuery.queryPropertyValueByPKs
	 * </pre>
	 * 
	 * @param entityName
	 * @param fullPropertyName
	 * @param pkValues
	 * @return Object[]
	 */
	public static Object[] queryPropertyValueByPKs(String entityName,
			String fullPropertyName, Object[] pkValues, QContext ctx) {
		return QFullTextQuery.db(ctx.getEntityTypeCache()).queryPropertyValueByPKs(entityName,
				fullPropertyName, pkValues);
	}

	public static QParameter toQParameter(QContext ctx, String rootObjName,
			Object matchFilterPropertyExpressInfo, QFilter matchFilter) {
		// A filter whose property is not a slot marker is accepted only when express info is
		// given; it is then read as one property with its value as the single value.
		boolean isMatchSolt = isMatchSolt(matchFilter.getProperty());
		if (matchFilterPropertyExpressInfo == null && !isMatchSolt) {
			throw new RuntimeException("ftlike的属性不正确。");
		}
		// The root name is lowercased so that it matches the lowercased object paths built below,
		// which createQFilter compares against it.
		rootObjName = rootObjName.toLowerCase();
		Match m = isMatchSolt ? decode(String.valueOf(matchFilter.getValue()))
				: new Match(new String[] { String.valueOf(matchFilter
						.getValue()) },
						new String[] { matchFilter.getProperty() });
		QFullTextQuery db_fq = QFullTextQuery.db(ctx.getEntityTypeCache());
		Map<String, Set<String>> objectPropertyMap = new HashMap<String, Set<String>>();
		// Groups property names by their owning object: "name" goes under the root, while
		// "a.b.name" with root "bill" goes under "bill.a.b" as "name"; duplicates collapse in the
		// set.
		for (String p : m.properties) {
			int pos = p.lastIndexOf('.');
			String fullObjectName;
			String property;
			if (pos == -1) {// self
				fullObjectName = rootObjName;
				property = p;
			} else {
				fullObjectName = new StringBuilder().append(rootObjName)
						.append('.').append(p.substring(0, pos).toLowerCase())
						.toString();
				property = p.substring(pos + 1);
			}
			Set<String> ps = objectPropertyMap.get(fullObjectName);
			if (ps == null) {
				ps = new HashSet<String>();
				objectPropertyMap.put(fullObjectName, ps);
			}
			ps.add(property.toLowerCase());
		}
		boolean isMultiValue = isMultiValueMatchSolt(matchFilter.getProperty());
		QFilter ret = null;
		// One filter is built per object path and the filters are OR-ed; their order follows
		// HashMap iteration.
		for (String fullObjectName : objectPropertyMap.keySet()) {
			QFilter f = createQFilter(ctx, rootObjName, fullObjectName,
					objectPropertyMap.get(fullObjectName), m.values, db_fq,
					isMultiValue);
			ret = ret == null ? f : ret.or(f);
		}
		QParameter qp = ret.toQParameter(ctx);
		// Keeps the expanded filter on the parameter alongside its converted form.
		qp.setMatchTransferQFilter(ret);
		return qp;
	}

	private static QFilter createQFilter(QContext ctx, String rootObjName,
			String fullObjectName, Set<String> properties, String[] values,
			QFullTextQuery dbq, boolean isMultiValue) {
		// Plain like filters are used only for root properties while full-text is off; related
		// objects always go through an id lookup.
		boolean ftEnable = QFullTextQuery.isFullTextEnable();
		if (!ftEnable && rootObjName.equals(fullObjectName)) {
			return createOriginFilter(rootObjName, fullObjectName, properties,
					values, isMultiValue);
		} else {
			String entityName = getEntityName(ctx, fullObjectName);
			EntityItem ei = ctx.getEntityItem(fullObjectName);
			Set<Object> idSet = new HashSet<Object>();
			FTFilter combileFilter = null;
			
			// When the full-text service is off or the entity's index is not synced, ids are
			// gathered by one database query per property and unioned.
			boolean fdataReady = ftEnable && ei.entityType.isFullIndexDataSynced();
			if (!fdataReady) {// 全文索引数据未就绪，通过数据库查询id集合
				for (String property : properties) {
					IDataEntityProperty peropertyType = ei.getPropertyItem(property).getPropertyType();
					boolean isLangProperty = ORMConfiguration.isMultiLangPropertyType(peropertyType);
					Object[] ids;
					if (isLangProperty) {
						ids = dbq.queryLang(entityName, property, RequestContext.get().getLang(), values, isMultiValue);
					} else {
						ids = dbq.queryNormal(entityName, property, values, isMultiValue);
					}
					for (Object id : ids) {
						idSet.add(id);
					}
				}
			} else {// 使用全文索引查询id集合
				for (String property : properties) {
					IDataEntityProperty peropertyType = ei.getPropertyItem(
							property).getPropertyType();
					boolean isLangProperty = ORMConfiguration
							.isMultiLangPropertyType(peropertyType);
					// On the index path, each multi-value group becomes an AND of its words, while
					// single-value mode ORs the values within one FTValue; the per-property
					// filters are OR-ed either way.
					if (isMultiValue) {
						for (String value : values) {
							String[] andVS = splitMultiValue(value);
							combileFilter = add2Filter(andVS, combileFilter,
									property, peropertyType, isLangProperty,
									false);
						}
					} else {
						combileFilter = add2Filter(values, combileFilter,
								property, peropertyType, isLangProperty, true);
					}
				}
				if (combileFilter != null) {
					FullTextQuery fq = QFullTextQuery.ft();
					String[] ids = fq.query(entityName, combileFilter);
					// The index returns ids as strings, and they are parsed to Long for any
					// primary key type other than String, so such keys must be numeric text.
					if (ei.entityType.getPrimaryKey().getPropertyType() != String.class) {
						for (String id : ids) {
							idSet.add(Long.parseLong(id));
						}
					} else {
						for (String id : ids) {
							idSet.add(id);
						}
					}
				}
			}
			String idProperty;
			// Equal length means fullObjectName is the root itself, since every other key is the
			// root followed by '.' and a path.
			if (fullObjectName.length() == rootObjName.length()) {
				// self;
				idProperty = ei.entityType.getPrimaryKey().getName();
			} else { // 明细，或其它实体。
				// For an entry entity, the filter targets the entry's own id by its path relative
				// to the root, such as "entry.id".
				if (ORMConfiguration.isEntryEntityType(ei.entityType)) {
					idProperty = fullObjectName
							.substring(rootObjName.length() + 1) + ".id";
				} else {
					// For any other entity, the filter targets the root's first-level field
					// tempArr[1], using its ".id" when that first-level object is an entry.
					String[] tempArr = fullObjectName.split("\\.");
					String isEntytyFullObjectName = tempArr[0] + "." + tempArr[1];
					EntityItem isEntytyEi = ctx.getEntityItem(isEntytyFullObjectName);
					if (ORMConfiguration.isEntryEntityType(isEntytyEi.entityType)) {
						idProperty = tempArr[1] + ".id";
					} else {
						idProperty = tempArr[1];
					}
					// 逐级向上换算关联实体的id集合
					for (int i = tempArr.length - 1; i > 1 && !idSet.isEmpty(); i--) {
						fullObjectName = fullObjectName.substring(0, fullObjectName.lastIndexOf('.'));
						String tempEntityName = getEntityName(ctx, fullObjectName);
						Object[] ids = dbq.inQuery(tempEntityName, tempArr[i], idSet.toArray(new Object[0]));
						idSet.clear();
						for (Object id : ids) {
							idSet.add(id);
						}
					}
				}
			}
			// When no ids were found, the set is empty and the in filter lists no values.
			return new QFilter(idProperty, "in", idSet);
		}
	}

	/**
	 * Maps an object path to the entity name the queries use. An entry entity is named after its
	 * nearest non-entry ancestor plus the remaining path, so "bill.entry.sub", where both are
	 * entries, gives the bill entity name followed by ".entry.sub".
	 */
	private static String getEntityName(QContext ctx, String fullObjectName) {
		String[] segs = fullObjectName.split("\\.");
		String entityName;
		if (segs.length == 0) {
			entityName = segs[0];
		} else {
			String aloneFullObjectName = fullObjectName;
			EntityItem ei = ctx.getEntityItem(aloneFullObjectName);
			if (ORMConfiguration.isEntryEntityType(ei.entityType)) {
				do {
					aloneFullObjectName = aloneFullObjectName.substring(0,
							aloneFullObjectName.lastIndexOf('.'));
					ei = ctx.getEntityItem(aloneFullObjectName);
				} while (ORMConfiguration.isEntryEntityType(ei.entityType));
				entityName = ei.entityType.getName() + fullObjectName.substring(aloneFullObjectName.length());
			} else {
				entityName = ei.entityType.getName();
			}
		}
		return entityName;
	}

	private static FTFilter add2Filter(String[] valueQryMember,
			FTFilter combileFilter, String property,
			IDataEntityProperty peropertyType, boolean isLangProperty,
			boolean valueOR) {
		FTValue ftValue;
		if (isLangProperty) {
			// Multi-language properties are matched in the current request language, while other
			// properties carry values typed by toFTDataType.
			ftValue = FTValue.lang(RequestContext.get().getLang(), valueQryMember);
		} else {
			ftValue = FTValue.normal(toFTDataType(peropertyType), Arrays.asList(valueQryMember).toArray());
		}
		if (valueOR) {
			ftValue.setOr();
		}
		FTFilter ftFilter = new FTFilter(property, FTCompare.LIKE, ftValue);
		combileFilter = combileFilter == null ? ftFilter : combileFilter
				.or(ftFilter);
		// Values made only of ASCII letters are also tried as pinyin, through an extra LIKE filter
		// on the same property.
		List<String> pyValueList = null;
		for (String value : valueQryMember)
			if (mayBePinyin(value)) {
				if (pyValueList == null)
					pyValueList = new ArrayList<String>();
				pyValueList.add(value);
			}
		if (pyValueList != null) {
			ftValue = FTValue.pinyin(pyValueList
					.toArray(new String[pyValueList.size()]));
			if (valueOR) {
				ftValue.setOr();
			}
			combileFilter.or(new FTFilter(property, FTCompare.LIKE, ftValue));
		}
		return combileFilter;
	}

	private static QFilter createOriginFilter(String rootObjName,
			String fullObjectName, Set<String> properties, String[] values,
			boolean isMultiValue) {
		QFilter ret = null;
		for (String property : properties) {
			for (String value : values) {
				String objectProperty;
				// For root properties, the like target is the bare property name; otherwise it is
				// the path below the root followed by the property.
				if (rootObjName.equals(fullObjectName)) {
					objectProperty = property;
				} else {
					objectProperty = new StringBuilder()
							.append(fullObjectName.substring(rootObjName
									.length() + 1)).append('.')
							.append(property).toString();
				}
				// For example, the value "red car" on "name" gives name like "%red%" and name like
				// "%car%"; groups are OR-ed with each other and across properties.
				if (isMultiValue) {
					String[] andVS = splitMultiValue(value);
					QFilter f = null;
					for (String v : andVS) {
						v = appendWildcard(escapeWildcard(v));
						QFilter ff = new QFilter(objectProperty, "like", v);
						f = f == null ? ff : f.and(ff);
					}
					ret = ret == null ? f : ret.or(f);
				} else {
					value = appendWildcard(escapeWildcard(value));
					QFilter f = new QFilter(objectProperty, "like", value);
					ret = ret == null ? f : ret.or(f);
				}
			}
		}
		return ret;
	}

	/**
	 * Returns true only when every character is an ASCII letter, and also returns true for an
	 * empty string.
	 */
	private static boolean mayBePinyin(String value) {
		for (char ch : value.toCharArray()) {
			if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')) {
				return false;
			}
		}
		return true;
	}

	private static FTDataType toFTDataType(
			IDataEntityProperty peropertyType) {
		// Long and Integer are tested before Number so that they map to LONG rather than FLOAT.
		// Other Number types, such as BigDecimal, map to FLOAT, and unknown types fall back to
		// STRING.
		Class<?> cls = peropertyType.getPropertyType();
		if (cls == String.class || cls == ILocaleString.class)
			return FTDataType.STRING;
		else if (cls == Long.class || cls == long.class)
			return FTDataType.LONG;
		else if (cls == Integer.class || cls == int.class)
			return FTDataType.LONG;
		else if (Number.class.isAssignableFrom(cls)
				|| cls == float.class || cls == double.class) {
			return FTDataType.FLOAT;
		} else if (Date.class.isAssignableFrom(cls)) {
			return FTDataType.DATE;
		} else {
			return FTDataType.STRING;
		}
	}

	/**
	 * Produces the string that decode reverses; property order and value order are kept as given.
	 */
	private static String encodeMatch(Match m) {
		StringBuilder sb = new StringBuilder(64);
		// properties
		for (int i = 0, n = m.properties.length; i < n; i++) {
			if (i > 0)
				sb.append(delim_property);
			sb.append(m.properties[i]);
		}
		sb.append(delim_property_value);
		for (int i = 0, n = m.values.length; i < n; i++) {
			if (i > 0)
				sb.append(delim_value);
			sb.append(m.values[i]);
		}
		return sb.toString();
	}

	private static boolean isMatchSolt(String propertySolt) {
		return match_single_value_properties_solt.equals(propertySolt)
				|| match_multi_value_properties_solt.equals(propertySolt);
	}

	private static boolean isMultiValueMatchSolt(String propertySolt) {
		return match_multi_value_properties_solt.equals(propertySolt);
	}

	/**
	 * Splits at the first '#' produced by encodeMatch. The separators are not escaped, so property
	 * names and values must not contain them.
	 */
	private static Match decode(String s) {
		int p = s.indexOf(delim_property_value);
		String[] properties = s.substring(0, p).split(
				String.valueOf(delim_property));
		String[] values = s.substring(p + 1).split(
				String.valueOf(delim_value));
		return new Match(values,properties);
	}
}
