/*
 * Builds a comma-separated list of dot-joined property paths by walking an entity type's
 * properties recursively: entries add a path segment, locale collections add their columns at the
 * owner's level, and references add only the referenced key or, with loadRefDatabase, one level of
 * the referenced type's fields.
 */
package kd.bos.orm.query.crud.read;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;

public class SelectFieldBuilder {

	private IDataEntityType entityType;

	public SelectFieldBuilder(String entityName, Map<String, IDataEntityType> entityTypeCache) {
		this.entityType = ORMConfiguration.getDataEntityType(entityName, entityTypeCache);
	}

	/**
	 * E.g. a reference property ref whose type is keyed by id adds "ref.id" unless loadRefDatabase
	 * is set.
	 */
	public String buildSelectFields(boolean loadRefDatabase) {
		List<String> list = new ArrayList<>();
		collectFields("", this.entityType, loadRefDatabase, list, false, false);
		StringBuilder sb = new StringBuilder(list.size() * 10);
		for (int i = 0, n = list.size(); i < n; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}
	
	/**
	 * 构建多层对象查询主键id的选择字段
	 */
	public String buildSelectPKs() {
		// References still add their key path here, since the onlyPK filter acts only on simple
		// properties.
		List<String> list = new ArrayList<>();
		// 只收集主键
		collectFields("", this.entityType, false, list, false, true);
		StringBuilder sb = new StringBuilder(list.size() * 10);
		for (int i = 0, n = list.size(); i < n; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/**
	 * Appends in property order; a null type adds nothing. Reference recursion passes
	 * loadRefDatabase false, so it stops after one level, and locale items are listed under the
	 * owner's path.
	 */
	private void collectFields(String fullObjName, IDataEntityType entityType, boolean loadRefDatabase,
							   List<String> list, boolean isLocaleEntity, boolean onlyPK) {
		if (entityType == null) { // 异常数据
			return;
		}
		String prefix = fullObjName.length() == 0 ? fullObjName : fullObjName + ".";
		DataEntityPropertyCollection ps = entityType.getProperties();

		for (IDataEntityProperty dp : ps) {
			if (dp instanceof ICollectionProperty) {
				if(dp instanceof DynamicLocaleProperty) {
					String subFullObjName = fullObjName;
					collectFields(subFullObjName, ((ICollectionProperty) dp).getItemType(), false, list, true, onlyPK);
				} else {
					String subFullObjName = prefix + dp.getName();
					collectFields(subFullObjName, ((ICollectionProperty) dp).getItemType(), loadRefDatabase, list, false, onlyPK);
				}
			} else if (dp instanceof IComplexProperty) {
				if (ORMUtil.isDbIgnoreRefBaseData(dp)) {
					continue;
				}
				if (loadRefDatabase) {
					collectFields(prefix + dp.getName(), ((IComplexProperty) dp).getComplexType(), false, list, false, onlyPK);
				} else {
					list.add(prefix + dp.getName() + '.' + ((IComplexProperty) dp).getComplexType().getPrimaryKey().getName());
				}
			} else {
				// In onlyPK mode the locale and _id filters below are skipped, so only each type's
				// own primary key is kept.
				if (onlyPK) {
					if (dp != entityType.getPrimaryKey()) {
						continue;
					}
				} else {
					if (ORMUtil.isDbIgnore(dp)) {
						continue;
					}
					String name = dp.getName().toLowerCase();
					// E.g. "customer_id" is left out when a property named "customer" exists.
					if ((isLocaleEntity && ("pkid".equals(name) || "localeid".equals(name))) || 
							name.endsWith("_id") && ps.containsKey(name.substring(0, name.length() - "_id".length()))) { 
						// 忽略多语言表的pkid、localeid字段，以及已有同名属性的_id字段
						continue;
					}
				}
				list.add(prefix + dp.getName());
			}
		}
	}

}
