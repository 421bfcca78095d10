/*
 * Builds and navigates a tree of query nodes over entity metadata. Each node records its dotted
 * alias path, the properties that can be queried on it, the join linking it to its parent, and
 * child nodes for entry collections and referenced entities. The factory walks one entity type's
 * properties, recursing into collections and, up to a level limit, into referenced types; a locale
 * collection becomes a side node that shares its owner's alias. Property lookups fall back to the
 * locale node and then, for base data, to rebuilding with the full type. Every node of a tree
 * shares one entity-type cache.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;

public class EntityItem {

	/**
	 * Dotted alias path of this node; the short factory lowercases the root alias, and a locale
	 * node reuses its owner's path.
	 */
	private String fullObjectName;

	public IDataEntityType entityType;

	/**
	 * True for roots and after replaceFullProperties; a base-data node with false may hold only
	 * part of its type's properties.
	 */
	private boolean withFullProperties = false;

	private List<EntityItemProperty> properties;

	/**
	 * Locale collection node, kept out of subItems so it never gets its own alias or an entry in
	 * toEntityItemMap.
	 */
	private EntityItem locale;

	EntityItem parentItem;

	public EntityItemJoinProperty joinProperty;

	List<EntityItem> subItems;

	private Map<String, IDataEntityType> entityTypeCache;

	private EntityItem() {
	}

	/**
	 * Root factory: level 1, full properties, no parent or join. With maxLevel 1, referenced
	 * entities are listed as properties but not expanded into child nodes.
	 */
	static EntityItem from(IDataEntityType entityType, String objectName, int maxLevel, Map<String, IDataEntityType> entityTypeCache) {
		return from(null, null, entityType, true, objectName.toLowerCase(), 1, maxLevel,
				entityTypeCache);
	}

	/**
	 * Registers the new node in the parent's subItems before scanning, so recursive calls for its
	 * children attach to it. Collections recurse without raising curLevel, while referenced
	 * entities raise it and stop at maxLevel.
	 */
	static EntityItem from(EntityItem parentItem, EntityItemJoinProperty joinProperty, IDataEntityType entityType, boolean withFullProperties,
						   String fullObjectName, int curLevel, int maxLevel, Map<String, IDataEntityType> entityTypeCache){
		EntityItem item = new EntityItem();
		item.fullObjectName = fullObjectName;
		item.entityType = entityType;
		item.withFullProperties = withFullProperties;
		item.parentItem = parentItem;
		item.joinProperty = joinProperty;
		item.properties = new ArrayList<EntityItemProperty>();
		item.subItems = new ArrayList<EntityItem>();
		item.entityTypeCache = entityTypeCache;
		if (parentItem != null) {
			parentItem.subItems.add(item);
		}

		// Keyed by dotted name, so a repeated name keeps only the last property; the final order
		// follows the HashMap, not the type.
		Map<String, EntityItemProperty> map = new HashMap<String, EntityItemProperty>();
		DataEntityPropertyCollection ps = entityType.getProperties();
		int n = ps.size();
		IDataEntityProperty p;
		String fullname;
		for (int i = 0; i < n; i++) {
			p = ps.get(i);
			if (fullObjectName.length() > 0) {
				fullname = fullObjectName + "." + p.getName();
			} else {
				fullname = p.getName();
			}
			EntityItemProperty pi = new EntityItemProperty(item, p,entityTypeCache);
			// 如果是ICollectionProperty类型，则加到map中
			if (p instanceof ICollectionProperty) {
				map.put(fullname, pi);
				ICollectionProperty cp = (ICollectionProperty) p;
				EntityItemJoinProperty joinP = new EntityItemJoinProperty(item, p,entityTypeCache);
				if(p instanceof DynamicLocaleProperty){
					/*
					 * 语言属性所在的表结构与主实体(表)结构相同，故语言属性及其子属性可视为主表属性及其子属性，所以locale的别名设置为fullObjectName
					 */
					String entryAliasName = fullObjectName;
					// The recursive call adds the locale node to subItems; removing it right after
					// leaves it reachable only through locale.
					EntityItem locale = EntityItem.from(item, joinP, cp.getItemType(),
							false, entryAliasName, curLevel, maxLevel, entityTypeCache);
					item.locale = locale;
					item.subItems.remove(locale);
				} else {
					// Entry aliases use the item type name, not the property name, and are not
					// lowercased: owner "bill" with item type "entry" gives "bill.entry".
					String entryAliasName;
					if(fullObjectName.length() > 0){
						entryAliasName = fullObjectName + "." + cp.getItemType().getName();
					} else {
						entryAliasName = cp.getItemType().getName();
					}
					EntityItem.from(item, joinP, cp.getItemType(),
							false, entryAliasName, curLevel, maxLevel, entityTypeCache);
				}
			} else if (p instanceof IComplexProperty) {// 如果是IComplexProperty类型,则加到map中,如果当前层级未达到级别,则继续遍历其下级属性
				// Properties rejected by isDbIgnoreRefBaseData are left out entirely, neither
				// queryable nor joined.
				if(!ORMUtil.isDbIgnoreRefBaseData(p)) {
					map.put(fullname, pi);
					if (curLevel < maxLevel) {
						IComplexProperty cp = (IComplexProperty) p;
						EntityItemJoinProperty joinP = new EntityItemJoinProperty(item, p, entityTypeCache);
						IDataEntityType type = ORMConfiguration.getBaseDataEntityType(cp, entityTypeCache);
						// Child alias is the owner path plus the lowercased property name, so
						// "bill" and "Customer" give "bill.customer".
						EntityItem.from(item, joinP, type, false, fullObjectName + "." + cp.getName().toLowerCase(), curLevel + 1,
								maxLevel, entityTypeCache);
					}
				}
			} else if(!ORMUtil.isDbIgnore(p)){
				map.put(fullname, pi);
			}
		}
		item.properties.addAll(map.values());

		//build fake pk property for multi-basedata entity
		if(ORMConfiguration.isMulBasedata(entityType)){
			// Items of a multi-basedata type also get a property carrying the parent type's
			// primary-key name and alias, so that key resolves on this node.
			DynamicSimpleProperty fakeProperty;
			IDataEntityType mulbdMainEntityType = entityType.getParent();
			IDataEntityProperty pkProperty = mulbdMainEntityType.getPrimaryKey();
			fakeProperty = new DynamicSimpleProperty(pkProperty.getName(), pkProperty.getClass(), null);
			fakeProperty.setAlias(pkProperty.getAlias());
			item.properties.add(new EntityItemProperty(item, fakeProperty, entityTypeCache));
		}

		return item;
	}

	/**
	 * 转Map<fullObjectName,EntityItem>结构，包括装配自己的fullObjectName到Map，实现懒加载
	 */
	Map<String, EntityItem> toEntityItemMap() {
		// Collects this node and, depth first, all descendants by fullObjectName. On a duplicate
		// name the first one found wins, so this node beats its children and earlier children beat
		// later ones. Example: root "bill" with child "bill.entry" gives two keys.
		Map<String, EntityItem> entityItemMap = new HashMap<String, EntityItem>(5);
		entityItemMap.put(this.fullObjectName, this);
		for (EntityItem subItem : this.subItems) {
			Map<String, EntityItem> subMap = subItem.toEntityItemMap();
			for (String key : subMap.keySet()) {
				if (!entityItemMap.containsKey(key)) {
					entityItemMap.put(key, subMap.get(key));
				}
			}
		}
		return entityItemMap;
	}

	/**
	 * 获得一个属性节点。 注意：这个方法只能单纯获得一个此类里包含的一个属性，超过此类的属性无法返回。
	 */
	public EntityItemProperty getPropertyItem(String propertyName) {
		// Case-insensitive search over this node's own list only, before the locale node is tried.
		for (EntityItemProperty p : this.properties) {
			if (p.getPropertyName().equalsIgnoreCase(propertyName)) {
				return p;
			}
		}
		// 找不到，判断是否找locale属性
		if (locale != null) {
			// Any failure from the locale lookup, including its NoSuchPropertyException, is
			// swallowed so the base-data fallback below still runs.
			try {
				return locale.getPropertyItem(propertyName);
			} catch (Exception e) {
			}
		}
		/*
		 * 未找到属性时，如果当前entity是基础资料，就调用replaceFullProperties
		 * 基础资料非查类时，字段没有全部查出，需要将全字段进行替换
		*/
		if (!withFullProperties&&ORMConfiguration.isBasedata(entityType)) {
			// replaceFullProperties sets withFullProperties first, so the retry either finds the
			// property or throws instead of looping.
			replaceFullProperties();
			return getPropertyItem(propertyName);
		} else {
			throw new NoSuchPropertyException(fullObjectName + "不存在属性：" + propertyName);
		}
	}

	/**
	 * Upgrades this node in place rather than replacing it, so references held by parents, joins
	 * and the loader map stay valid. A level-1 tree of the full type supplies the locale node,
	 * extra child nodes and each property whose lowercased name is not already present. Existing
	 * properties win, and the added ones are handed this node.
	 */
	void replaceFullProperties(){
		this.withFullProperties = true;
		// Fetched again by name through ORMConfiguration and the shared cache, replacing the type
		// this node was built from.
		this.entityType = ORMConfiguration.getDataEntityType(entityType.getName(), this.entityTypeCache);
		EntityItem fullEI = from(this.entityType, this.fullObjectName, 1,this.entityTypeCache);
		this.locale = fullEI.locale;
		this.subItems.addAll(fullEI.subItems);

		Map<String, EntityItemProperty> psMap = new HashMap<>(fullEI.properties.size());
		//记录已有的属性，只补充缺少的属性并更新其EI
		for (EntityItemProperty p : this.properties){
			psMap.put(p.getPropertyName().toLowerCase(), p);
		}
		for (EntityItemProperty p : fullEI.properties){
			if (!psMap.containsKey(p.getPropertyName().toLowerCase())){
				this.properties.add(p);
				p.replaceFullPropertiesEntityItem(this);

			}
		}
	}

	public String getFullObjectName() {
		return fullObjectName;
	}

	public EntityItem getParentEntityItem() {
		return parentItem;
	}

	@Override
	public String toString() {
		return fullObjectName;
	}
}
