/*
 * Builds and caches, once per Java class, the entity type metadata the ORM works from: name, table
 * alias, database flags and an ordered property list made from annotated getters.
 * getDataEntityType is the entry point. Building a type creates its properties, and complex and
 * collection properties call back into getDataEntityType for their own types, so nested and
 * self-referencing classes share one cached instance. Change-tracking calls go to a per-entity
 * state object read from a dataEntityState bean property, or, when the class has none, to a state
 * that reports every property as dirty.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

import org.apache.commons.beanutils.PropertyUtils;

public final class DataEntityType implements IDataEntityType
{
	/**
	 * Shared across threads; a type is stored here as soon as it is created, before its properties
	 * are built, and removed again if building fails.
	 */
	private static Map<Class<?>, DataEntityType> _dtCache = new ConcurrentHashMap<Class<?>, DataEntityType>();
	/**
	 * Holds one lock object per class, so building one class does not block lookups of another;
	 * each entry is removed once its build finishes.
	 */
	private static ConcurrentHashMap<Class<?>,Object> lockMap=new ConcurrentHashMap<Class<?>,Object>();
	public static IDataEntityType getDataEntityType(Class<?> type)
	{
		if (type == null) {
			throw new ORMDesignException("??????", ResManager.loadKDString("根据Type类型获取实体类型DataEntityType失败，Type类型不能为空！", "014009000001673", SubSystemType.SL));
		}
		DataEntityType value = _dtCache.get(type);
		// The fast path returns a cached, fully loaded type without locking; a missing or
		// still-building entry sends the caller to the per-class lock.
		if((value==null)||(value.isLoaded() == false)){
			Object lockObj=null;
			synchronized(lockMap){
				lockObj = lockMap.get(type);
				if(lockObj==null){
					lockObj=new Object();
					lockMap.put(type, lockObj);
				}
			}
			synchronized(lockObj){
				value = _dtCache.get(type);
				if (value == null) {
					value = new DataEntityType(type);
					// The type is cached before initialize runs. A property whose type is this
					// same class reaches this method again on the same thread, passes the
					// reentrant lock and gets this instance back instead of recursing without end,
					// though the instance is not yet loaded.
					_dtCache.put(type, value);
					try {
						value.initialize();
					} catch (RuntimeException | Error e) {
						_dtCache.remove(type);
						throw e;
					}
	                value.setLoaded(true);
				}
				lockMap.remove(type);
			}
		}		
		return value;
	}
	private void setLoaded(boolean b) {
		loaded=true;		
	}
	private boolean isLoaded() {
		return loaded;
	}

	/**
	 * Set only after initialize succeeds; other threads that see false wait on the class lock
	 * before using the instance.
	 */
	private boolean loaded=false;
	
	IDataEntityType parent;
	private Class<?> type;
	private String name;
	private String tableName;
	private boolean isDbIgnore;
	private IGetDataEntityStateHandler getDataEntityStateHandler;
	
	private DataEntityCacheType cacheType = DataEntityCacheType.Share;
	private DataEntityPropertyCollection properties;
	private ISimpleProperty primaryKey;
	private DataEntityTypeFlag flag = DataEntityTypeFlag.forValue(0);
	private java.util.List<ISimpleProperty> sortProperties;
	private String dbRouteKey;

	public DataEntityType(Class<?> type)
	{
		this.type =type;
	}
	
	public Class<?> getDataEntityClass() {
		return type;
	}

	/**
	 * Reads the class annotation for the name, table name, database-ignore flag and route key,
	 * falling back to the simple class name and leaving the table name null. Primitive and enum
	 * types get an empty property list. Other classes get one property per getter that carries a
	 * simple, complex or collection annotation, checked in that order.
	 */
	private  void initialize() {
		this.flag = this.GetDataEntityTypeFlag();
		
		DataEntityTypeAttribute typeAtt = type.getAnnotation(DataEntityTypeAttribute.class);
		if(typeAtt!=null && !typeAtt.name().isEmpty()){
			this.name=typeAtt.name();
		}
		else {
            this.name = type.getSimpleName();
		}

		if (typeAtt!=null&&!typeAtt.tableName().isEmpty()) {
			this.tableName=typeAtt.tableName();
		}
		if(typeAtt!=null){
			this.isDbIgnore=typeAtt.isDbIgnore();	
			this.dbRouteKey = typeAtt.dbRouteKey();
		}
		if (this.flag == DataEntityTypeFlag.Primitive) {
			properties = new DataEntityPropertyCollection(new ArrayList<IDataEntityProperty>(0), this, false);
		}
		else {

			PropertyDescriptor[] propertyInfos = PropertyUtils.getPropertyDescriptors(type);
			ArrayList<IDataEntityProperty> list = new ArrayList<IDataEntityProperty>(propertyInfos.length);
			// Ordinals count only accepted properties, so they run from 0 to n-1 in descriptor
			// order: with getters a (simple), b (no annotation) and c (complex), a gets 0 and c
			// gets 1.
			int ordinal = 0;
			for (PropertyDescriptor pitem : propertyInfos) {
				Method readMethod = pitem.getReadMethod();
				if (readMethod==null) {
					continue;
				}
				if (readMethod.isAnnotationPresent(SimplePropertyAttribute.class)) {
					ISimpleProperty property = new SimpleProperty(pitem, ordinal++);
					if (property.isPrimaryKey()) {
						// If several simple properties report a primary key, the last one found is
						// kept.
						this.primaryKey = property;
					}
					DataEntityProperty p = (DataEntityProperty) property;
					p.parent = this;
					list.add(property);
				}
				else if (readMethod.isAnnotationPresent(ComplexPropertyAttribute.class)) {

					IComplexProperty property = new ComplexProperty(pitem, ordinal++);
					DataEntityProperty p = (DataEntityProperty) property;
					p.parent = this;
					list.add(property);
				}
				else if (readMethod.isAnnotationPresent(CollectionPropertyAttribute.class)) {

					ICollectionProperty property = new CollectionProperty(pitem, ordinal++);
					DataEntityProperty p = (DataEntityProperty) property;
					p.parent = this;
					// The item type is a cached instance shared per class, so this sets its parent
					// for every user of that class, and the last type built wins.
					if (property.getItemType() instanceof DataEntityType) {
						((DataEntityType) property.getItemType()).parent = this;
					}
					list.add(property);
				}
			}
			list.trimToSize();
			this.properties = new DataEntityPropertyCollection(list, this, false);	
		}	
	}

	@Override
	public Object createInstance(){
		try {
			// Needs an accessible no-argument constructor; instantiation and access failures are
			// rethrown as OrmException.
			return this.type.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new OrmException("DataEntityType.CreateInstance", e.getMessage(), e);
		}
	}

	@Override
	public DataEntityPropertyCollection getProperties()
	{
		return this.properties;
	}

	@Override
	public ISimpleProperty getPrimaryKey()
	{
		return this.primaryKey;
	}

	@Override
	public DataEntityTypeFlag getFlag()
	{
		return this.flag;
	}

	@Override
	public DataEntityCacheType getCacheType()
	{
		return this.cacheType;
	}

	public void setCacheType(DataEntityCacheType value)
	{
		this.cacheType = value;
	}


	/**
	 * The order of checks matters: an interface also carries the abstract modifier, so it is
	 * tested before Abstract, and an enum is reported as Primitive before any other test.
	 */
	private DataEntityTypeFlag GetDataEntityTypeFlag()
	{
		
		if (this.type.isPrimitive()||this.type.isEnum()) {
			return DataEntityTypeFlag.Primitive;
		}
		if (this.type.isInterface()) {
			return DataEntityTypeFlag.Interface;
		}
		if (Modifier.isAbstract( this.type.getModifiers())) {
			return DataEntityTypeFlag.Abstract;
		}
		if (Modifier.isFinal( this.type.getModifiers())) {
			return DataEntityTypeFlag.Final;
		}
		return DataEntityTypeFlag.Class;
	}

	@Override
	public boolean isDirty(Object dataEntity)
	{
		return this.getDataEntityState(dataEntity).getDataEntityDirty();
	}
	/**
	 * Each call goes through a handler built once per type. The handler either reads the entity's
	 * own state or returns a fresh always-dirty state, so changes made to the fresh state are not
	 * kept between calls.
	 */
	public DataEntityState getDataEntityState(Object dataEntity) {
		this.createDataEntityStateHandler();
		return this.getDataEntityStateHandler.apply(dataEntity);
	}
	 /**
	  * Synchronized so concurrent first calls build only one handler.
	  */
	 private synchronized void createDataEntityStateHandler() {
	        if (this.getDataEntityStateHandler== null) {
	        	this.getDataEntityStateHandler = createGetDataEntityStateHandler(this);
	        }
	    }
	@Override
	public void setFromDatabase(Object dataEntity)
	{
		DataEntityState state = this.getDataEntityState(dataEntity);
		state.setFromDatabase(true);
	}


    /**
     * Looks for a bean property named exactly dataEntityState. If one is found, its getter is
     * wrapped in a DataEntityProperty with ordinal -1 and the result is cast to DataEntityState on
     * each read; otherwise every entity of the type gets a new AlwaysDirtyDataEntityState.
     */
    private static IGetDataEntityStateHandler createGetDataEntityStateHandler(DataEntityType dt) {
    	 Class<?> type = dt.getDataEntityClass();
    	

    	 PropertyDescriptor p=null;
    	 PropertyDescriptor[] propertyInfos = PropertyUtils.getPropertyDescriptors(type);
    	 for (PropertyDescriptor propertyDescriptor : propertyInfos) {
    		 if(  propertyDescriptor.getName().equals("dataEntityState")){
    			 p=propertyDescriptor;
    			 break;
    		 }
		}

        if (p != null) {
    	    DataEntityProperty stateProperty = new DataEntityProperty(p,-1);
    	    return new IGetDataEntityStateHandler() {
                @Override
                public DataEntityState apply(Object dataEntity) {
                	return (DataEntityState)stateProperty.getValue(dataEntity);
                }
            };
        }
        return new IGetDataEntityStateHandler() {
            @Override
            public DataEntityState apply(Object dataEntity) {
                return new AlwaysDirtyDataEntityState(dt);
            }
        };
    }
    /**
     * Treats an entity with no state of its own as entirely changed. It reports dirty, lists every
     * property of the type as dirty with or without the default-value flag, returns an empty
     * dirty-flag array and ignores every attempt to record changes.
     */
    private static final class AlwaysDirtyDataEntityState extends DataEntityState {
        private DataEntityType dt;
        public AlwaysDirtyDataEntityState(DataEntityType dt) {
            this.dt = dt;
        }
        @Override
        public boolean getDataEntityDirty() {
            return true;
        }

        @Override
        public java.util.List<IDataEntityProperty> GetDirtyProperties() {
        	java.util.List<IDataEntityProperty> properties= new ArrayList<IDataEntityProperty>();
        	properties.addAll(dt.getProperties());
            return properties;
        }
        
        @Override
        public java.util.List<IDataEntityProperty> GetDirtyProperties(boolean includehasDefualt) {
        	java.util.List<IDataEntityProperty> properties= new ArrayList<IDataEntityProperty>();
        	properties.addAll(dt.getProperties());
            return properties;
        }

		@Override
		public void setPropertyChanged(PropertyChangeEvent e) {}

		@Override
		public void setDirty(boolean newValue) {}

		@Override
		public long[] getDirtyFlags() {return new long[]{};}

		@Override
		public void setDirtyFlags(long[] values) {}
    }

	@Override
	public final java.util.List<IDataEntityProperty> getDirtyProperties(Object dataEntity)
	{
		return this.getDataEntityState(dataEntity).GetDirtyProperties();
	}

	@Override
	public final java.util.List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean includehasDefualt)
	{
		return this.getDataEntityState(dataEntity).GetDirtyProperties(includehasDefualt);
	}

	@Override
	public final void setDirty(Object dataEntity, boolean newValue)
	{
		this.getDataEntityState(dataEntity).setDirty(newValue);
	}

	@Override
	public final PkSnapshotSet getPkSnapshot(Object dataEntity)
	{
		return this.getDataEntityState(dataEntity).getPkSnapshotSet();
	}

	@Override
	public final void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshotSet)
	{
		this.getDataEntityState(dataEntity).setPkSnapshotSet(pkSnapshotSet);
	}

	@Override
	public String getName()
	{
		return this.name;
	}
	
	@Override
	public String toString() {
		return this.getName();
	}

	@Override
	public String getAlias()
	{
		// The alias is the annotated table name, or null when the annotation or its tableName is
		// missing or empty.
		return this.tableName;
	}


	@Override
	public IDataEntityType getParent()
	{
		return this.parent;
	}

	@Override
	public Object getParent(Object currentObject)
	{
		return null;
	}

	@Override
	public boolean isDbIgnore()
	{
		return this.isDbIgnore;
	}

	public void setDbIgnore(boolean value)
	{
		this.isDbIgnore = value;
	}

	@Override
	public java.util.List<ISimpleProperty> getSortProperties()
	{
		// Created on first request and returned as the field itself, so callers fill it in place.
		if (this.sortProperties == null) {
			this.sortProperties = new ArrayList<ISimpleProperty>();
		}
		return this.sortProperties;
	}

	@Override
	public String getDBRouteKey(){
		return this.dbRouteKey;
	}


	@Override
	public boolean isEmpty(Object dataEntity)
	{
		// A null entity counts as empty. Otherwise the entity is non-empty as soon as any property
		// reports a value, so a type with no properties is always empty.
		if (dataEntity == null)
			return true;
		for (IDataEntityProperty prop : getProperties()) {
			if (!prop.isEmpty(dataEntity))
				return false;
		}
		return true;
	}

	@Override
	public java.util.List<IDataEntityProperty> getJsonSerializerProperties()
	{
		return this.getProperties();
	}
	
	
	@Override
	public  Object clone() throws CloneNotSupportedException {		
		return super.clone();
	}

	@Override
	public Set<String> getFullIndexFields() {
		return new HashSet<String>();
	}

	@Override
	public boolean isFullIndexDataSynced() {
		return false;
	}

	@Override
	public Object createInstance(boolean isQueryObj) {
		return this.createInstance();
	}


}
