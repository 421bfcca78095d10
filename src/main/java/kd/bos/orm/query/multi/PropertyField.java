/*
 * Describes one selected property: its bare name, the lowercase full name of the object that owns
 * it, and an output alias. Once filled in through the setters, it also holds the physical column,
 * entity alias, metadata types and an optional segment expression. Both constructors end in init,
 * which turns a null object name into "" and a missing alias into the full dotted name.
 * toSelectField turns the property into select-list SQL, either through the segment expression or
 * as entity alias plus column. The parent-name getters give names relative to the root object, the
 * form PropertySegExpress keeps in its property segments.
 */
package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.QContext;

public class PropertyField {
	//数据对象全名
	private String fullObjectName;
	
	//字段名，确保为单纯的字段名，不带任何前缀，如物理字段名fk，或对象名.子对象名.字段名都是错误的字段名，只保留字段名部分。
	private String name;
	//如果是实体类型且不为空类型，则其值为fk_字段名
	private String field;
	//字段别称。如果是P.id fk_id别称可来自用户提供，其他情况保持未空。
	private String alias;
	
	private PropertySegExpress propertySegExpress;
	
	//多语言属性
	private boolean multiLangProperty;
	
	//对象的引用别称
	private String entityAlias;
	
	private IDataEntityType entityType;
	
	//属性类型
	private IDataEntityProperty peropertyType;
	
	//实体属性项，表明此属性处于实体对象的某个EntryEntity中
	private EntityItemProperty propertyItem;
	
	
	/**
	 * 创建字段对象，字段对象将产生的SQL语句包含字段、表、最后的表别称、字段别称，如a.b.c fk_c
	 * @param peropertyExpress
	 */
	public PropertyField(String peropertyExpress) {
		peropertyExpress = peropertyExpress.trim();
		// Only the first blank splits name from alias, so "bill.entry.qty as q" gives name
		// "bill.entry.qty" and alias "as q", which the next step cuts to "q"; the "as " test
		// ignores case.
		int blank = peropertyExpress.indexOf(" ");
		if(blank == -1) {
			this.name = peropertyExpress;
		}else {
			this.name = peropertyExpress.substring(0,  blank);
			this.alias = peropertyExpress.substring(blank + 1).trim();
			if(this.alias.toLowerCase().startsWith("as ")) {
				this.alias = this.alias.substring(3).trim();
			}
		}
		// Splits at the last dot: "bill.entry.qty" gives object name "bill.entry" in lower case
		// and name "qty", whose case is kept.
		int dot = this.name.lastIndexOf(".");
		if(dot != -1) {
			this.fullObjectName = this.name.substring(0,  dot).toLowerCase();
			this.name = this.name.substring(dot + 1);
		}
		init();
	}
	
	/**
	 * 创建字段对象，字段对象将产生的SQL语句包含字段，如a.b.c AS c_alias
	 * @param fullObjectName
	 * @param name
	 * @param alias
	 */
	public PropertyField(String fullObjectName, String name, String alias) {
		this.fullObjectName = fullObjectName == null ? null : fullObjectName.toLowerCase();
		this.name = name;
		this.alias = alias;
		init();
	}
	
	private void init() {
		if(this.fullObjectName == null) {
			this.fullObjectName = "";
		}
		// With no alias given, the alias falls back to the full name, e.g. "bill.entry.qty", or to
		// the bare name when the object name is empty.
		if(this.alias == null || this.alias.length() == 0) {
			this.alias = this.name;
			if(this.fullObjectName.length() > 0) {
				this.alias = this.fullObjectName + "." + this.alias;
			}
		}
	}
	
	public String getFullObjectName() {
		return fullObjectName;
	}
	public void setFullObjectName(String fullObjectName) {
		this.fullObjectName = fullObjectName == null ? null : fullObjectName.toLowerCase();
	}
	
	public String getFullName() {
		if(this.fullObjectName != null && this.fullObjectName.length() > 0) {
			return this.fullObjectName + "." + this.name;
		}else {
			return this.name;
		}
	}
	
	/**
	 * Drops the first part of the object name, so "bill.entry" gives "entry"; a one-part or empty
	 * object name comes back unchanged.
	 */
	public String getParentFullObjectName() {
		if(this.fullObjectName != null && this.fullObjectName.length() > 0) {
			int dot = this.fullObjectName.indexOf('.');
			if(dot != -1) {
				return this.fullObjectName.substring(dot + 1);
			}
		}
		return this.fullObjectName;
	}
	
	/**
	 * Gives the name relative to the root object: object "bill.entry" with name "qty" gives
	 * "entry.qty", while object "bill" gives just "qty".
	 */
	public String getParentFullName() {
		if(this.fullObjectName != null && this.fullObjectName.length() > 0) {
			int dot = this.fullObjectName.indexOf('.');
			if(dot != -1) {
				return this.fullObjectName.substring(dot + 1) + "." + this.name;
			}
		}
		return this.name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setField(String field) {
		// The plain-column branch of toSelectField reads this value; null or empty is rejected
		// with IllegalArgumentException.
		if(field == null || field.length() == 0) {
			throw new IllegalArgumentException(this.name + "字段不能为空。");
		}
		this.field = field;
	}
	
	public String getField() {
		return field;
	}
	
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public String getEntityAlias() {
		return entityAlias;
	}
	public void setEntityAlias(String entityAlias) {
		this.entityAlias = entityAlias;
	}
	
	public IDataEntityProperty getPeropertyType() {
		return peropertyType;
	}
	public void setPeropertyType(IDataEntityProperty peropertyType) {
		this.peropertyType = peropertyType;
	}
	
	public IDataEntityType getEntityType() {
		return entityType;
	}
	public void setEntityType(IDataEntityType entityType) {
		this.entityType = entityType;
	}

	/**
	 * Two fields match when the bare name and the object name are both equal ignoring case; alias
	 * and column play no part.
	 */
	public boolean isSameWith(PropertyField sf) {
		if(sf.name.equalsIgnoreCase(this.name) && sf.fullObjectName.equalsIgnoreCase(this.fullObjectName)) {
			return true;
		}
		return false;
	}
	
	public String toSelectField(boolean withAlias, QContext ctx) {
		String selectField;
		if(isExpress()) {
			// Same root rule as for ordering: the text before the first dot, which the expression
			// puts in front of each property segment.
			int dot = fullObjectName.indexOf(".");
			String rootObjName;
			if(dot == -1) {
				rootObjName = fullObjectName;
			} else {
				rootObjName = fullObjectName.substring(0, dot);
			}
			selectField = propertySegExpress.toString(rootObjName, ctx);
		} else {
			// For an encrypted simple property the column read is the one with the "_enp" suffix.
			selectField = ctx.getSimpleEntityAlias(this.entityAlias) + "." + this.field;
			
			if(this.peropertyType instanceof ISimpleProperty) {
				ISimpleProperty sp = (ISimpleProperty)this.peropertyType;
				if(sp.isEncrypt()) {
					selectField = selectField + "_enp";
				}
			}
		}
		// The alias goes in double quotes after a space, e.g. a select field followed by
		// "bill.entry.qty" in quotes.
		if(withAlias) {
			selectField = selectField + " \"" + this.alias + "\"";
		}
		return selectField;
	}
	
	public boolean isMultiLangProperty() {
		return multiLangProperty;
	}

	public void setMultiLangProperty(boolean multiLangProperty) {
		this.multiLangProperty = multiLangProperty;
	}

	public EntityItemProperty getPropertyItem() {
		return propertyItem;
	}

	public void setPropertyItem(EntityItemProperty propertyItem) {
		this.propertyItem = propertyItem;
	}
	
	public boolean isInnerField() {
		// Inner fields are known only by an alias that starts with "INNER_", matched with case.
		return this.alias != null && this.alias.startsWith("INNER_");
	}
	
	public boolean isExpress() {
		return propertySegExpress != null && propertySegExpress.isExpress();
	}
	
	public PropertySegExpress getPropertySegExpress() {
		return propertySegExpress;
	}

	public void setPropertySegExpress(PropertySegExpress propertySegExpress) {
		this.propertySegExpress = propertySegExpress;
	}

	@Override
	public String toString() {
		String s;
		if(this.isExpress()) {
			s = this.propertySegExpress.toString();
		}else {
			s = this.name;
			
			//输出带对象全名的字段名
			if(this.fullObjectName != null && this.fullObjectName.length() > 0) {
				s = this.fullObjectName + "." + s;
			}
		}
		// After init the alias is null only if setAlias was given null.
		if(this.alias != null) {
			s = s + " \"" + this.alias + "\"";
		}
		return s;
	}
}
