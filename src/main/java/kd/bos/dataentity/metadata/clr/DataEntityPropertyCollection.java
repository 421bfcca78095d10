/*
 * Holds the ordered properties of one entity type, keyed by name through getItemKey, and the
 * constructor flag sets whether keyed lookups are case-sensitive. Callers can filter it by
 * property kind and can choose to leave out properties marked as ignored by the database. They can
 * also locate a property cheaply by checking likely positions before falling back to a lookup by
 * name.
 */
package kd.bos.dataentity.metadata.clr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.collections.KeyedCollectionBase;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityPropertyCollection extends KeyedCollectionBase<String, IDataEntityProperty> implements Serializable {
	private static final long serialVersionUID = 9071133689422325226L;
	protected IDataEntityType owner;
	
	protected DataEntityPropertyCollection() {
		super();
	}

	public DataEntityPropertyCollection(java.util.List<IDataEntityProperty> list, IDataEntityType owner, boolean propertyNameCaseInsensitive) {
		super(list, propertyNameCaseInsensitive);
		this.owner=owner;
	}

	public IDataEntityType getParent() {
		return owner;
	}
	

	/**
	 * Uses an out-parameter: on success the property goes into ref_property.argvalue and true is
	 * returned; a null lookup result leaves the holder untouched and returns false.
	 */
	public boolean tryGetValue(String propertyName, RefObject<IDataEntityProperty> ref_property)
	{
		IDataEntityProperty prop = this.get(propertyName);
		if (prop == null) {
			return false;
		}
		ref_property.argvalue = prop;
		return true;
	}


	/**
	 * Keys are property names, so name lookups follow the case flag given at construction.
	 */
	protected String getItemKey(IDataEntityProperty item)
	{
		return item.getName();
	}

	/**
	 * Results keep collection order. With onlyDbProperty true, any property whose isDbIgnore is
	 * set is dropped; with false, every simple property is kept.
	 */
	public List<ISimpleProperty> getSimpleProperties(boolean onlyDbProperty)
	{
		List<ISimpleProperty> retList = new ArrayList<ISimpleProperty>(this.size());
		int n = this.size();
		for (int i = 0; i < n; i++) {
			IDataEntityProperty p = this.get(i);
			ISimpleProperty sp = p instanceof ISimpleProperty ? (ISimpleProperty) p : null;
			if (sp != null) {
				if (!onlyDbProperty || !p.isDbIgnore()) {
					retList.add(sp);
				}
			}
		}
		return retList;
	}

	public List<IComplexProperty> getComplexProperties(boolean onlyDbProperty)
	{
		List<IComplexProperty> retList = new ArrayList<IComplexProperty>(10);
		int n = this.size();
		for (int i = 0; i < n; i++) {
			IDataEntityProperty p = this.get(i);
			IComplexProperty cp = p instanceof IComplexProperty ? (IComplexProperty) p : null;
			if (cp != null) {
				if (!onlyDbProperty || !p.isDbIgnore()) {
					retList.add(cp);
				}
			}
		}
		return retList;
	}

	public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty)
	{
		List<ICollectionProperty> retList = new ArrayList<ICollectionProperty>(2);
		int n = this.size();
		for (int i = 0; i < n; i++) {
			IDataEntityProperty p = this.get(i);
			if (p instanceof ICollectionProperty) {
				if (!onlyDbProperty || !p.isDbIgnore()) {
					retList.add((ICollectionProperty) p);
				}
			}
		}
		return retList;
	}

	/**
	 * Tries three lookups in turn: the predicted index, then the property's own ordinal if that is
	 * a different index, then a keyed lookup by name. Example: with a predicted index of 3 and an
	 * ordinal of 5, a match at index 5 is found on the second step; if neither slot matches, the
	 * name lookup decides.
	 */
	public boolean tryFind(IDataEntityProperty property, int predictedIndex, RefObject<IDataEntityProperty> find)
	{
		// 找到属性
		if (this.tryFindPrivate(property, predictedIndex, find))
			return true;
		// 根据序号查找
		int ordinalIndex = property.getOrdinal();
		if (ordinalIndex != predictedIndex) {
			if (this.tryFindPrivate(property, ordinalIndex, find))
				return true;
		}
		// 根据名称找找
		return this.tryGetValue(property.getName(), find);
	}

	private boolean tryFindPrivate(IDataEntityProperty property, int predictedIndex, RefObject<IDataEntityProperty> find)
	{
		if (predictedIndex >= 0 && predictedIndex < this.size()) {
			IDataEntityProperty v = this.get(predictedIndex);
			// Identity is checked first as the cheap case; the name comparison that follows
			// ignores case however the collection was built.
			if (v == property) {
				find.argvalue = v;
				return true;
			}
			if (v.getName().equalsIgnoreCase(property.getName())) {
				find.argvalue = v;
				return true;
			}
		}
		return false;
	}

}
