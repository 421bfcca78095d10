/*
 * Collects, for one query, the entities that its select, filter, group and order fields touch and
 * the table joins that reach them, then renders SELECT, GROUP BY and ORDER BY text with short
 * table aliases. Every field passes through putField, which resolves its entity item and adds
 * joins for entry, base data, multi-language and extension tables. It then binds the field to a
 * column and files it under its object name in selectFieldMap or performJoinFieldMap. joinAliasSet
 * keeps each alias from being joined twice, and joinTableList keeps joins in the order they were
 * added. A context built with allCtx shares that context's main entity item and inner-join set.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.lang.Lang;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.multi.GroupByInfo;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.JoinTableTypeEnum;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;

/**
 * query上下文
 */
public class QContext {

	/**
	 * 实体类型缓存
	 */
	private final Map<String, IDataEntityType> entityTypeCache;
	/**
	 * 已经Join过的别名集合
	 */
	private final Set<String> joinAliasSet = new HashSet<>(5);
	/**
	 * Join的表信息
	 */
	private final List<JoinTableInfo> joinTableList = new ArrayList<>(5);

	/**
	 * Maps lower-cased entity aliases to short SQL aliases; supplied by the caller and filled by
	 * getSimpleEntityAlias, so contexts given the same map share one alias numbering.
	 */
	private final Map<String, String> simpleEntityAliasMap;
	/**
	 * 为避免重复选择，存放查询对象用
	 */
	private final Set<String> currentSelectObjectSet = new HashSet<>();
	/**
	 * 存放查询对象对应的字段信息
	 */
	private final Map<String, List<PropertyField>> selectFieldMap = new HashMap<>();
	/**
	 * Resolves entity items by full object name; it is built from allCtx and the entity type
	 * cache.
	 */
	final EntityItemLazyLoader entityItemLoader;
	/**
	 * 主实体全名
	 */
	private final String objectFullName;

	/**
	 * Root entity item, either loaded here or taken from allCtx; addJoin compares parent items
	 * with it by identity.
	 */
	private final EntityItem entityItem;
	/**
	 * 提示
	 */
	private final ORMHint ormHint;

	/**
	 * Only stored here and handed out by getDistinctable.
	 */
	private final Distinctable distinctable;

	/**
	 * 是否静默处理有非数据库列的过滤、排序和分组，为true时找不到实体项不报错，只做标记
	 */
	private boolean silenceHandleAllFilterAndOrderAndGroupBy;

	/**
	 * Entity items whose joins must be INNER because a join filter asked for INNER; shared with
	 * allCtx, so a filter in either context affects joins in both.
	 */
	private final Set<EntityItem> innerJoinFilterEntityItemSet;
	/**
	 * 来自于多语言，为多语言替换主实体别名
	 */
	private Map<String, String> replaceEntityAliasMap;

	/**
	 * Initial fields are bound at construction, so the alias map, the entity lookup and the main
	 * entity item must be ready before the loop over fields.
	 */
	public QContext(IDataEntityType entityType, String objectFullName, PropertyField[] fields,
			Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, Distinctable distinctable,
			boolean silenceHandleAllFilterAndOrderAndGroupBy, Map<String, String> simpleEntityAliasMap,
			QContext allCtx) {
		this.entityTypeCache = entityTypeCache;
		this.objectFullName = objectFullName;
		this.ormHint = ormHint;
		this.distinctable = distinctable;
		this.simpleEntityAliasMap = simpleEntityAliasMap;
		// Called only for its side effect: the main entity gets the first short alias, which is A
		// when the map starts empty.
		getSimpleEntityAlias(objectFullName);
		this.entityItemLoader = new EntityItemLazyLoader(allCtx, entityTypeCache);
		if (allCtx == null) {
			this.entityItem = entityItemLoader.load(entityType, objectFullName);
			this.innerJoinFilterEntityItemSet = new HashSet<>();
		} else {
			this.entityItem = allCtx.entityItem;
			this.innerJoinFilterEntityItemSet = allCtx.innerJoinFilterEntityItemSet;
		}

		// The main object is registered with an empty field list, so it is in the select map even
		// when no fields are given.
		addField2map(objectFullName, null, selectFieldMap, true);
		// Silent mode is off while the initial fields are bound, so an unresolved select field
		// throws; the requested mode applies only afterwards.
		this.silenceHandleAllFilterAndOrderAndGroupBy = false;
		for (int i = 0, n = fields.length; i < n; i++) {
			PropertyField field = fields[i];
			putField(field, true, false);
		}
		this.silenceHandleAllFilterAndOrderAndGroupBy = silenceHandleAllFilterAndOrderAndGroupBy;
	}

	/**
	 * Fresh alias map and no allCtx, so aliases restart at A and no joins, inner-join markers or
	 * main entity item are shared with this context.
	 */
	public QContext tempOf(IDataEntityType entityType, String objectFullName) {
		return new QContext(entityType, objectFullName, new PropertyField[] {}, this.entityTypeCache, this.ormHint,
				this.distinctable, this.silenceHandleAllFilterAndOrderAndGroupBy, new HashMap<>(), null);
	}

	public boolean isInnerJoinEntityItem(EntityItem ei) {
		return innerJoinFilterEntityItemSet.contains(ei);
	}

	/**
	 * Used before a language or extension table join: that table is joined to the entity's table,
	 * so the entity itself must be joined first, through its primary key field, which is bound
	 * without entering either field map.
	 */
	private void ensureJoined(EntityItem ei) {
		String alias = ei.getFullObjectName().toLowerCase();
		if (alias.equals(objectFullName)) {
			return;
		}
		if (!joinAliasSet.contains(alias)) {
			JoinTableTypeEnum joinTableType;
			if (ORMConfiguration.isBasedata(ei.entityType)) {
				joinTableType = JoinTableTypeEnum.basedata;
			} else {
				joinTableType = JoinTableTypeEnum.entry;
			}
			String parentProperty = ei.getFullObjectName() + '.' + ei.entityType.getPrimaryKey().getName();
			putField(new PropertyField(parentProperty), false, false);
			addJoin(ei, joinTableType, false, null);
		}
	}

	/**
	 * 增加一个字段到指定的map
	 */
	private void addField2map(String fullObjectName, PropertyField field, Map<String, List<PropertyField>> map,
			boolean add2CurrentSelectObject) {
		if (add2CurrentSelectObject) {
			currentSelectObjectSet.add(fullObjectName);
		}
		// 通过选择对象获取实体选项
		EntityItem ei = getEntityItem(fullObjectName);
		// Unknown names and entry entity types stop here, and so does the walk upward; the first
		// call's name is already in currentSelectObjectSet by this point.
		if (ei == null || ORMConfiguration.isEntryEntityType(ei.entityType)) {
			return;
		}
		List<PropertyField> list = map.get(fullObjectName);
		if (list == null) {
			list = new ArrayList<>();
			map.put(fullObjectName, list);
		}
		if (field != null) {
			list.add(field);
		}

		int dot = fullObjectName.lastIndexOf('.');
		if (dot != -1) {
			addField2map(fullObjectName.substring(0, dot), null, map, false);
		}
	}

	/**
	 * 只是解决联表时，把实体树阉割掉，但又要带上的节点，不能用于非联表的正常的情况
	 */
	private PropertyField putJoinField(PropertyField field, boolean add2SelectObjectMap,
			boolean add2PerformJoinFieldList, QFilter joinFilter, String joinFilterProperty) {

		// A join-filter field may carry an extra leading segment. When its name is not found, the
		// first segment is dropped and, if the entity then lacks a join property, one is built
		// from joinFilterProperty.
		if (joinFilter != null) {
			String fullObjectName = field.getFullObjectName().toLowerCase();
			// 虽然有联表属性时，树被阉割，载入的实体项是根节点为普通实体的全断名截取的
			EntityItem ei = getEntityItem(fullObjectName);
			if (ei == null) {
				// 把根节点截取掉
				fullObjectName = fullObjectName.substring(fullObjectName.indexOf('.') + 1);
				ei = getEntityItem(fullObjectName);
				if (ei != null) {
					field.setFullObjectName(fullObjectName);
					if (ei.joinProperty == null) {
						// 给联表属性的设置一个joinProperty
						// 先找到父实体项
						EntityItem parentEntityItem;
						String property;
						// With "a.b", the parent is the entity "a" and the parent property is "b";
						// with no dot, the parent is the main entity and the whole string is the
						// property.
						int dot = joinFilterProperty.lastIndexOf('.');
						if (dot != -1) {
							parentEntityItem = getEntityItem(joinFilterProperty.substring(0, dot));
							if (parentEntityItem == null) {
								throw new IllegalArgumentException(
										"父实体不存在, name=" + joinFilterProperty.substring(0, dot)
												+ ", joinFilterProperty=" + joinFilterProperty + ", fullObjectName="
												+ fullObjectName);
							}
							property = joinFilterProperty.substring(dot + 1);
						} else {
							// 没有点，说明是根实体的下级(例如根实体的子实体-实体选项，寻找父实体应该为根实体)
							if ((parentEntityItem = getEntityItem(objectFullName)) == null) {
								throw new IllegalArgumentException("父实体不存在, name=" + objectFullName
										+ ", fullObjectName=" + fullObjectName);
							}
							property = joinFilterProperty;
						}

						// The filter value must start with fullObjectName and a dot; the rest
						// names the property on this side, e.g. value "x.y.fid" with name "x.y"
						// gives "fid".
						String eiJoinPropertyName = joinFilter.getValue().toString()
								.substring(fullObjectName.length() + 1);
						ei.joinProperty = new EntityItemJoinProperty(parentEntityItem,
								parentEntityItem.getPropertyItem(property).getPropertyType(),
								ei.getPropertyItem(eiJoinPropertyName).getPropertyType());
					}
				}
			}

			// Recorded before putField runs, so addJoin finds the item in the set and forces an
			// INNER join.
			if (joinFilter.getJoinHint() == ORMHint.JoinHint.INNER) {
				// 联表过滤中，用到了内关联
				innerJoinFilterEntityItemSet.add(ei);
			}
		}
		return putField(field, add2SelectObjectMap, add2PerformJoinFieldList,
				joinFilter == null ? null : joinFilter.getJoinHint());
	}

	private PropertyField putField(PropertyField field, boolean add2SelectObjectMap,
			boolean add2PerformJoinFieldList) {
		return putField(field, add2SelectObjectMap, add2PerformJoinFieldList, null);
	}

	private PropertyField putField(PropertyField field, boolean add2SelectObjectMap, boolean add2PerformJoinFieldList,
			ORMHint.JoinHint filterJoinHint) {
		String fullObjectName = field.getFullObjectName().toLowerCase();
		boolean isExpress = field.isExpress();

		EntityItem ei = getEntityItem(fullObjectName);
		// Drops everything up to the first dot and retries, e.g. "root.sub.f" becomes "sub.f"; a
		// name without a dot stays the same because indexOf gives -1.
		if (ei == null) {
			// 把根节点截取掉
			fullObjectName = fullObjectName.substring(fullObjectName.indexOf('.') + 1);
			field.setFullObjectName(fullObjectName);
			ei = getEntityItem(fullObjectName);
		}

		// An expression may have no entity item and is then only joined through its parts; a plain
		// field must resolve, or in silent mode is marked and dropped as null.
		if (ei == null && !isExpress) {
			// 找不到实体项
			if (silenceHandleAllFilterAndOrderAndGroupBy) {
				MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();
				return null;
			}
			throw new RuntimeException("在对象" + objectFullName + "中找不到子对象" + fullObjectName
				+ "，子对象在元数据中未定义，或两者非父子关系(过滤条件不正确：" + fullObjectName + "的属性" + field.getName() + "与"
					+ objectFullName + "的属性之间不允许有or关系).");
		}
		if (ei != null) {
			// Any entity other than the main one is assumed reachable by a base data join unless a
			// branch below chooses another join.
			boolean maybeJoinBD = !fullObjectName.equals(objectFullName);
			// 分录实体需要联表，并向上截取对象名直到非分录实体
			if (ORMConfiguration.isEntryEntityType(ei.entityType)) {
				maybeJoinBD = false;
				EntityItem joinEI;
				do {
					joinEI = ei;
					addJoin(joinEI, JoinTableTypeEnum.entry, false, null);

					// 向上找下一个实体
					int dot = fullObjectName.lastIndexOf('.');
					if (dot == -1) {
						break;
					}
					fullObjectName = fullObjectName.substring(0, dot);
					joinEI = getEntityItem(fullObjectName);
				} while (joinEI != null && ORMConfiguration.isEntryEntityType(joinEI.entityType));
			}

			if (!isExpress) {
				// Binds the field to the property's table alias and column; the multi-language and
				// extension checks below need the property type this sets.
				putPropertyItem(field, ei.getPropertyItem(field.getName()));
				IDataEntityProperty propertyType = field.getPeropertyType();
				field.setMultiLangProperty(ORMConfiguration.isMultiLangPropertyType(propertyType));
				if (field.isMultiLangProperty()) {
					// 多语言字段一定有联表，而且，只能按语言联表（多语言字段只能按语言联表）
					maybeJoinBD = false;
					// The language table alias is the entity's full name plus "_L", and the field
					// is read from that table.
					ensureJoined(ei);
					String parentAlias = ei.getFullObjectName();
					String langAlias = parentAlias + "_L";
					// 多语言内容联表
					field.setEntityAlias(langAlias);
					addJoinLang(ei, parentAlias, langAlias);
				} else {
					// 看是否需要联扩展表
					String tableGroup = propertyType.getTableGroup();
					if (tableGroup != null && tableGroup.length() > 0) {
						// 需要联扩展表，一定有联表
						maybeJoinBD = false;
						ensureJoined(ei);
						String groupAlias;
						boolean isEntry = false;
						// For a property on an entry, the extension table and alias come from the
						// entry's table alias; otherwise from the object name.
						if (ORMConfiguration.isEntryEntityType(propertyType.getParent())) {
							isEntry = true;
							groupAlias = propertyType.getParent().getAlias() + '_' + tableGroup;
						} else {
							groupAlias = fullObjectName + '_' + tableGroup;
						}
						field.setEntityAlias(groupAlias);
						addJoinExtend(fullObjectName, ei, propertyType, tableGroup, groupAlias, isEntry);
					}
				}

				// 获取上级实体的属性时，上级实体一定要联表查询，有父实体（也就是上级实体）要联表查询。
				// 但是多语言属性分成两张表，有可能有两表都需要联查--这里一定要区分
				if (maybeJoinBD) {
					addJoin(ei, JoinTableTypeEnum.basedata, ORMConfiguration.isMulBasedata(ei.entityType),
							filterJoinHint);
				} else if (ORMConfiguration.isMulBasedataProp(propertyType) && field.isInnerField()) {
					// 多基础资料链式实体特殊处理：影子当前实体的内部补充字段，只有这种字段需要特殊处理，显示字段不变
					String mulFullObjectName;
					if (ORMConfiguration.isEntryEntityType(propertyType.getParent())) {
						IDataEntityType entryParentDT = propertyType.getParent().getParent();
						// 特殊支持2级分录
						if (entryParentDT != null && ORMConfiguration.isEntryEntityType(entryParentDT)) {
							mulFullObjectName = fullObjectName + '.' + entryParentDT.getName() + '.'
									+ propertyType.getParent().getName() + '.' + propertyType.getName();
						} else {
							mulFullObjectName = fullObjectName + '.' + propertyType.getParent().getName() + '.'
									+ propertyType.getName();
						}
					} else {
						mulFullObjectName = fullObjectName + '.' + propertyType.getName();
					}
					// The field is rebound to the chain entity's primary key, and the property
					// type's alias is set to that key's column alias.
					EntityItem mulEI = getEntityItem(mulFullObjectName);
					addJoin(mulEI, JoinTableTypeEnum.basedata, true, filterJoinHint);
					// 此链式实体item对应的字段，必须是ID，因为链中还有其他字段
					EntityItemProperty pi = mulEI.getPropertyItem(mulEI.entityType.getPrimaryKey().getName());
					putPropertyItem(field, pi);
					String fieldName = mulEI.entityType.getPrimaryKey().getAlias();
					((DynamicProperty) propertyType).setAlias(fieldName);

					// 附带选出链中主ID字段
					PropertyField mainPKField = new PropertyField(
							mulFullObjectName + '.' + mulEI.entityType.getPrimaryKey().getName());
					putField(mainPKField, true, false);
				}
			}
			// 关联表信息收集完毕，最后加入对象字段缓存，等待统一生成SQL语句
			if (add2SelectObjectMap) {
				addField2map(fullObjectName, field, selectFieldMap, true);
			}
			if (add2PerformJoinFieldList) {
				addField2map(fullObjectName, field, performJoinFieldMap, true);
				// performJoinFieldMap增加之后selectFieldMap也需要增加
				addField2map(fullObjectName, null, selectFieldMap, true);
			}
		}
		// Each property named in the expression is joined and bound as a perform-join field.
		if (field.isExpress()) {
			performJoin(field.getPropertySegExpress());
		}

		return field;
	}

	private void addJoinLang(EntityItem ei, String parentAlias, String langAlias) {
		// Aliases are compared lower-cased, so one language join is made for each entity alias.
		if (joinAliasSet.contains(langAlias.toLowerCase())) {
			return;
		}
		joinAliasSet.add(langAlias.toLowerCase());
		JoinTableInfo join = new JoinTableInfo(ei, JoinTableTypeEnum.multi_lang);
		join.setJoin(ormHint.joinHint(ORMUtil.getFullObjNameWithoutRoot(parentAlias)));
		join.setTable(ei.entityType.getAlias() + "_L");
		join.setTableAlias(langAlias);
		String joinField = ei.entityType.getPrimaryKey().getAlias();
		join.setField(joinField);
		join.setJoinField(joinField);
		join.setJoinTableAlias(parentAlias);
		// Limits the language rows to the current locale, using the short alias of the language
		// table, which is assigned here if new.
		join.setAndExpress(getSimpleEntityAlias(langAlias) + '.' + "FLocaleId" + "='" + Lang.get().toString() + '\'');

		joinTableList.add(join);
	}

	private void addJoinExtend(String fullObjectName, EntityItem ei, IDataEntityProperty propertyType,
			String tableGroup, String groupAlias, boolean isEntry) {
		// Joined once for each alias; the table is the entity or entry table alias plus '_' and
		// the group, and it is joined on the primary key column.
		if (joinAliasSet.contains(groupAlias.toLowerCase())) {
			return;
		}
		joinAliasSet.add(groupAlias.toLowerCase());
		JoinTableInfo join = new JoinTableInfo(ei, JoinTableTypeEnum.extend);
		join.setJoin(ormHint.joinHint(ORMUtil.getFullObjNameWithoutRoot(fullObjectName)));
		String tableName = (isEntry ? propertyType.getParent().getAlias() : ei.entityType.getAlias()) + '_'
				+ tableGroup;
		join.setTable(tableName);
		join.setTableAlias(groupAlias);
		String joinField;
		String joinTableAlias;
		if (isEntry) {
			joinField = propertyType.getParent().getPrimaryKey().getAlias();
			// For an entry, the extension table is joined to the entry's own alias, the object
			// name plus the entry name.
			joinTableAlias = fullObjectName + "." + propertyType.getParent().getName();
		} else {
			joinField = ei.entityType.getPrimaryKey().getAlias();
			joinTableAlias = fullObjectName;
		}

		join.setField(joinField);
		join.setJoinField(joinField);
		join.setJoinTableAlias(joinTableAlias);
		joinTableList.add(join);
	}

	private void addJoin(EntityItem entityItem, JoinTableTypeEnum joinTableType, boolean baseDataAndMul,
			ORMHint.JoinHint filterJoinHint) {
		// Items without a join property get no join. The alias is added to the set before the
		// parent is resolved below, so re-entry through putField cannot add this join twice.
		if (entityItem.joinProperty == null) {
			return;
		}
		String joinAlias = entityItem.getFullObjectName();
		if (joinAliasSet.contains(joinAlias)) {
			return;
		}
		joinAliasSet.add(joinAlias);
		JoinTableInfo join = new JoinTableInfo(entityItem, joinTableType);
		// A join filter's INNER request wins over the hint; an entry that must be filled in is
		// also forced to INNER below, whatever either one said.
		if (this.innerJoinFilterEntityItemSet.contains(entityItem)) {
			join.setJoin(ORMHint.JoinHint.INNER);
		} else {
			join.setJoin(ormHint.joinHint(ORMUtil.getFullObjNameWithoutRoot(joinAlias)));
		}
		join.setTable(entityItem.entityType.getAlias());
		join.setTableAlias(joinAlias);
		// 设置本联表的关联字段
		if (joinTableType == JoinTableTypeEnum.entry) {
			join.setField(entityItem.parentItem.entityType.getPrimaryKey().getAlias());
			ICollectionProperty cp = (ICollectionProperty) entityItem.joinProperty.getParentOriginProperty();
			if (cp.isEntryMustInput()) {
				// 子集合必录，用内联表
				join.setJoin(ORMHint.JoinHint.INNER);
			}
		} else {
			// Multi base data comes from the caller's flag or from the parent's join property. For
			// such joins both sides use one key column: the parent item's primary key when there
			// is a parent item, otherwise the sub join property.
			if (!baseDataAndMul) {
				baseDataAndMul = ORMConfiguration
					.isMulBasedataProp(entityItem.joinProperty.getParentJoinPropertyType());
			}
			if (baseDataAndMul) {
				if (entityItem.parentItem != null) {
					// 此情况一般指过滤条件含有多个联查 SubId.BaseProperty.PARENT.SON.XXX
					// SubId.BaseProperty 这个属性join到的实体是多基础资料，此时作为连接跳板的主键应该到另一张表中去取
					join.setField(entityItem.parentItem.entityType.getPrimaryKey().getAlias());
				} else {
					join.setField(entityItem.joinProperty.getSubJoinPropertyType().getAlias());
				}
			} else {
				join.setField(entityItem.joinProperty.getSubJoinPropertyType().getAlias());
			}

		}
		String joinField = entityItem.joinProperty.getParentJoinPropertyType().getAlias();
		// An empty parent join column falls back to the parent item's primary key alias.
		if (joinField == null || joinField.length() == 0) {
			joinField = entityItem.parentItem.entityType.getPrimaryKey().getAlias();
		}

		EntityItem parentEI = entityItem.joinProperty.getParentEntityItem();
		String parentAlias = parentEI.getFullObjectName();
		join.setJoinTableAlias(parentAlias);
		if (baseDataAndMul) {
			join.setJoinField(join.getField());
		} else {
			join.setJoinField(joinField);
		}

		// The parent's primary key is bound through putField, which may join the parent first; any
		// such join is appended ahead of this one, which is only added at the end.
		if (parentEI != this.entityItem && !joinAliasSet.contains(parentAlias)) {
			// 父实体不是主实体，且父实体未加入联表，需要将父实体的主键添加到查询列表
			String parentProperty = parentEI.getFullObjectName() + "." + parentEI.entityType.getPrimaryKey().getName();
			putField(new PropertyField(parentProperty), false, false);
		}

		// When the parent's join property lives in an extension table, this join attaches to that
		// table's alias instead, and that extension join is added first.
		String tableGroup = entityItem.joinProperty.getParentJoinPropertyType().getTableGroup();
		if (tableGroup != null && tableGroup.length() > 0) {
			// 父实体的关联属性在扩展表中，需联扩展表
			boolean isEntry = false;
			String fullObjectName;
			String groupAlias;
			if (ORMConfiguration.isEntryEntityType(parentEI.entityType)) {
				isEntry = true;
				fullObjectName = parentAlias.substring(0, parentAlias.lastIndexOf('.'));
				groupAlias = parentEI.entityType.getAlias() + '_' + tableGroup;
			} else {
				fullObjectName = parentAlias;
				groupAlias = parentAlias + '_' + tableGroup;
			}
			// 为基础资料的联扩展表
			join.setJoinTableAlias(groupAlias);
			addJoinExtend(fullObjectName, parentEI, entityItem.joinProperty.getParentJoinPropertyType(), tableGroup,
					groupAlias, isEntry);
		}

		// 关联表信息收集完毕，最后加入到关联表集合列表，等待统一生成SQL语句
		joinTableList.add(join);
	}

	private void putPropertyItem(PropertyField field, EntityItemProperty pi) {
		field.setEntityAlias(pi.getEntityItem().getFullObjectName());
		field.setEntityType(pi.getEntityItem().entityType);
		field.setPeropertyType(pi.getPropertyType());
		// Multi base data fields always read the "fid" column; all other fields read the
		// property's alias.
		if (ORMConfiguration.isMulBasedataProp(pi.getPropertyType())) {
			// 多基础资料字段
			field.setField("fid");
		} else {
			// 暂时使用别名来区分字段，也可以使用表达式
			field.setField(pi.getPropertyType().getAlias());
		}
		// 需转换成sql，非常重要！
		field.setPropertyItem(pi);
	}

	/**
	 * Binds a field and adds it to the select map; in silent mode an unresolved field gives null.
	 */
	public PropertyField addSelectField(PropertyField field) {
		return putField(field, true, false);
	}

	public List<JoinTableInfo> getJoinTableList() {
		return joinTableList;
	}

	/**
	 * 取GROUP BY语句
	 * 
	 * @param groupBys
	 * @return GROUP BY语句
	 */
	public String getGroupBy(GroupByInfo... groupBys) {
		// Fields are joined before rendering, so each group item's columns are bound; items are
		// comma-joined and no items give an empty string.
		StringBuilder sb = new StringBuilder();
		for (GroupByInfo groupBy : groupBys) {
			performJoin(groupBy.getPropertySegExpress());
			sb.append(groupBy.toGroupByString(this));
			sb.append(',');
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * 取ORDER BY语句
	 * 
	 * @param orderBys
	 * @return ORDER BY语句
	 */
	public String getOrderBy(OrderByInfo... orderBys) {
		// Same pattern as getGroupBy: join, render, comma-join, trim the last comma.
		StringBuilder sb = new StringBuilder();
		for (OrderByInfo orderBy : orderBys) {
			performJoin(orderBy.getPropertySegExpress());
			sb.append(orderBy.toOrderByString(this));
			sb.append(',');
		}

		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * 取字段列表及符合条件的别名
	 * 
	 * @param selectFields
	 *            最外层的字段
	 */
	public String getSelects(String defaultEntityAlias, PropertyField... selectFields) {
		StringBuilder sql = new StringBuilder();
		for (PropertyField propertyField : selectFields) {
			// Plain fields with no entity alias take the given default; expressions keep what they
			// have.
			if (!propertyField.isExpress() && propertyField.getEntityAlias().length() == 0) {
				propertyField.setEntityAlias(defaultEntityAlias);
			}
			sql.append(propertyField.toSelectField(true, this));
			sql.append(", ");
		}
		// A query must select something, so an empty list yields the constant column.
		if (sql.length() == 0) {
			// 没有字段时输出占位列
			sql.append("1 INNER__NONE");
		} else {
			sql.setLength(sql.length() - 2);
		}
		return sql.toString();
	}

	/**
	 * 联表查询
	 * 
	 * @param pse
	 */
	private void performJoin(PropertySegExpress pse) {
		// Names are relative to the root, e.g. with objectFullName "bill.entry", "material.name"
		// becomes "bill.material.name"; each bound field is stored back on the expression for
		// rendering.
		List<String> pns = pse.getFullPropertyNames();
		if (pns.size() > 0) {
			String rootObjName = getRootObjName();
			for (String propertyName : pns) {
				String fullPropertyName = rootObjName + "." + propertyName;
				PropertyField pf = putField(new PropertyField(fullPropertyName), false, true);
				pse.putFieldMap(fullPropertyName, pf);
			}
		}
	}

	/**
	 * 获得根实体名称
	 * 
	 * @return 根实体名称
	 */
	private String getRootObjName() {
		// The root is the part before the first dot, or the whole name when there is no dot.
		int dot = objectFullName.indexOf('.');
		String rootObjName;
		if (dot == -1) {
			rootObjName = objectFullName;
		} else {
			rootObjName = objectFullName.substring(0, dot);
		}
		return rootObjName;
	}

	/**
	 * 简化处理，将实体别名用A,B,C,...代替输出
	 * 
	 * @param entityAlias
	 *            字段别名
	 * @return 简化后的别名
	 */
	public String getSimpleEntityAlias(String entityAlias) {
		// The language replacement runs first, so the main alias and its "_L" form share one short
		// alias once the map is set.
		if (replaceEntityAliasMap != null && !replaceEntityAliasMap.isEmpty()) {
			// 先进行多语言别名替换
			String replaceAlias = replaceEntityAliasMap.get(entityAlias.toLowerCase());
			if (replaceAlias != null) {
				entityAlias = replaceAlias;
			}
		}

		String simpleAlias = simpleEntityAliasMap.get(entityAlias.toLowerCase());
		if (simpleAlias == null) {
			// 用A,B,C等
			char ch = (char) ((int) 'A' + simpleEntityAliasMap.size());
			if (ch <= 'Z') {
				simpleAlias = String.valueOf(ch);
			} else {
				// 用T1,T2等
				simpleAlias = "T" + String.valueOf(simpleEntityAliasMap.size() - 26);
			}

			simpleEntityAliasMap.put(entityAlias.toLowerCase(), simpleAlias);
		}
		return simpleAlias;
	}

	public Map<String, String> getSimpleEntityAliasMap() {
		return simpleEntityAliasMap;
	}

	/**
	 * 多语言内容属性出现在根实体中，主实体为根实体，设置主实体为L后缀
	 *
	 * @param langReplaceMainAliasMap
	 *            key=主实体别名，value=主实体别名_L
	 */
	public void setReplaceEntityAliasMap(Map<String, String> langReplaceMainAliasMap) {
		// Only later alias lookups change; aliases already given out stay as they are.
		this.replaceEntityAliasMap = langReplaceMainAliasMap;
	}

	public Map<String, List<PropertyField>> getSelectObjectMap() {
		return selectFieldMap;
	}

	public Set<String> getCurrentSelectObjectSet() {
		return currentSelectObjectSet;
	}

	/**
	 * 获得根实体的EntityItem
	 * 
	 * @return 根实体的EntityItem
	 */
	public EntityItem getMainEntityItem() {
		return entityItem;
	}

	/**
	 * 根据实体全名获取EntityItem
	 *
	 * @param fullObjectName
	 *            实体全名
	 * @return 实体项
	 */
	public EntityItem getEntityItem(String fullObjectName) {
		// Names are lower-cased here, so lookups ignore case.
		return entityItemLoader.load(fullObjectName.toLowerCase());
	}

	/**
	 * 添加需要JOIN的字段，单一字段的时候，不一定是字段，也可能是一个子查询项目，这时候只需要联表即可
	 * 
	 * @param field
	 *            字段对象
	 * @return 返回字段对象，静默模式下找不到实体项时返回null
	 */
	public PropertyField putPerformJoinField(PropertyField field, QFilter joinFilter, String joinFilterProperty) {
		// A field matching one already registered is still bound (its callers keep it), but it is
		// not registered again, so repeated filters do not add fields again.
		List<PropertyField> list = performJoinFieldMap.get(field.getFullObjectName().toLowerCase());
		if (list != null) {
			for (PropertyField pf : list) {
				if (pf.isSameWith(field)) {
					return putJoinField(field, false, false, joinFilter, joinFilterProperty);
				}
			}
		}
		// false:不放入查询对象的字段集合
		return putJoinField(field, false, true, joinFilter, joinFilterProperty);
	}

	/**
	 * 添加需要JOIN的字段，单一字段的时候，不一定是字段，也可能是一个子查询项目，这时候只需要联表即可
	 *
	 * @param field
	 *            字段对象
	 * @return 返回字段对象，静默模式下找不到实体项时返回null
	 */
	public PropertyField putPerformJoinField(PropertyField field) {
		return putPerformJoinField(field, null, null);
	}

	/**
	 * 返回需要JOIN的字段列表
	 * 
	 * @param fullObjectName
	 *            实体全名
	 * @return 需要JOIN的字段列表
	 */
	public List<PropertyField> getPerformJoinFieldList(String fullObjectName) {
		// Keys are stored lower-cased by putField, so the name passed in must be lower-case too; a
		// name never joined gives null.
		return performJoinFieldMap.get(fullObjectName);
	}
	
	/**
	 * 存放PerformJoinField对象用
	 */
	private final Map<String, List<PropertyField>> performJoinFieldMap = new HashMap<>();

	public ORMHint getORMHint() {
		return ormHint;
	}

	public Distinctable getDistinctable() {
		return distinctable;
	}

	public Map<String, IDataEntityType> getEntityTypeCache() {
		return entityTypeCache;
	}

}
