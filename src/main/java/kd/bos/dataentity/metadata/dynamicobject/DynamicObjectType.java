/*
 * Holds the runtime metadata of a dynamic entity: its name, table alias, cache mode, route key and
 * an ordered collection of DynamicProperty objects, and creates DynamicObject instances bound to
 * it. Properties enter through the register methods, which check the property kind before
 * delegating to addProperty. getPrimaryKey and getJsonSerializerProperties scan that collection
 * and keep the result in a field. The per-entity state methods convert the passed object to
 * DynamicObject and forward to its DataEntityState. Extract builds a pruned copy limited to what
 * an ExtractOption selects, while clone deep-copies every property and then clears the cached
 * primary key.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

import org.apache.commons.beanutils.ConvertUtils;

// DynamicObjectType 表示动态类型的元数据。
@KSObject
public class DynamicObjectType extends DynamicMetadata implements IDataEntityType, Serializable, Cloneable {

    private static final long serialVersionUID = 6866356868144388975L;

    // 获取实体名称。
    @Override
    @SimplePropertyAttribute
    @KSMethod
    public String getName() {
        return _name;
    }

    /**
     * Assigned through setName, which rejects empty names, or copied directly in Extract; the
     * no-argument constructor leaves it null.
     */
    private String _name;
    
    @Override
    @SimplePropertyAttribute
    @KSMethod
    public String getDBRouteKey(){
    	return dbRouteKey;
    }
    /**
     * No validation is done here; the field starts as an empty string rather than null, so
     * getDBRouteKey never returns null until null is passed in.
     */
    public void setDBRouteKey(String dbRouteKey){
    	this.dbRouteKey = dbRouteKey;
    }
    
    @Override
    @SimplePropertyAttribute
    @KSMethod
    public LocaleString getDisplayName(){
    	return displayName;
    }
    public void setDisplayName(LocaleString name){
    	displayName = name;
    }
    
    /**
     * Adds the extended name to the base equality; the cast only runs when the base check already
     * returned true, because && short-circuits.
     */
    @Override
    protected boolean isEquals(Object obj){        
        return super.isEquals(obj) && StringUtils.equals(_extendName, ((DynamicObjectType) obj)._extendName);
    }    

    /**
     * XORs in the extended name's hash so the hash stays consistent with isEquals; a null extended
     * name contributes 0 and leaves the base hash unchanged.
     */
    @Override
    public int createHashCode(){
        return super.createHashCode() ^ (_extendName == null ? 0 : _extendName.hashCode());
    }

    public void setName(String value) {
        // IsValidIdentifier only tests StringUtils.isEmpty, so any non-empty value, including one
        // with spaces such as "a b", is accepted.
        if (!IsValidIdentifier(value)) {
            throw new ORMArgInvalidException("??????", MessageFormat.format(ResManager.loadKDString("设置动态实体类型{0}的名称失败,名称不规范", "014009000001703",
                    SubSystemType.SL), value));
        }
        _name = value;
    }

    // 显示名称，如果不存在，则显示内部标识Name的值
    @Override
    @SimplePropertyAttribute
    public final String getExtendName() {
        // isBlank is used here, so an extended name of only whitespace also falls back to the
        // internal name.
        if (StringUtils.isBlank(_extendName)) {
            return _name;
        }
        return _extendName;
    }

    public final void setExtendName(String value) {
        _extendName = value;
    }

    private DataEntityCacheType _cacheType = DataEntityCacheType.Share;

    // 获取或设置实体类型的缓存类型，默认为Share
    @Override
    public final DataEntityCacheType getCacheType() {
        return _cacheType;
    }

    public final void setCacheType(DataEntityCacheType value) {
        _cacheType = value;
    }

    // 对应的缓存类型，通过CacheType二次封装获取和设置值
    @SimplePropertyAttribute
    public final int getCacheTypeId() {
        // Integer view of _cacheType used for the persisted attribute; setCacheTypeId maps the
        // number back through DataEntityCacheType.forValue, so the two form a round trip.
        return _cacheType.getValue();
    }

    public final void setCacheTypeId(int value) {
        _cacheType = DataEntityCacheType.forValue(value);
    }

    // 在关系数据库中的表名
    @Override
    @SimplePropertyAttribute
    public String getAlias() {
        return _tableName;
    }

    public void setAlias(String value) {
        _tableName = value;
    }

    private String _tableName;

    private static boolean IsValidIdentifier(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        return true;
    }

    public final Class<?> getClrType() {
        // Within this class _clrType is only copied from a source type in Extract, so a type built
        // by either constructor reports DynamicObject.class.
        if (_clrType == null) {
            return DynamicObject.class;
        }
        return _clrType;
    }

    private Class<?> _clrType;

    public DynamicObjectType(String name) {
        // The name is validated before the property collection exists, so an empty name throws
        // without creating any state.
        this.setName(name);
        _properties = new DynamicPropertyCollection(new ArrayList(), this);
    }

    public final DynamicProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean isReadonly) {
        if (propertyType == null) {
            throw new ORMArgInvalidException("??????", MessageFormat.format(ResManager.loadKDString(
                    "对实体类型{0}注册简单属性{1}失败,属性类型propertyType不能为空！", "014009000001706", SubSystemType.SL),
                    this.getName(), name));
        }

        // Primitive types cannot hold null, so a default is supplied: boolean gets false directly,
        // every other primitive gets 0 converted by ConvertUtils, e.g. long.class with a null
        // default ends up with a long zero. Reference types keep a null default.
        if (propertyType.isPrimitive() && defaultValue == null) {
            if (propertyType == boolean.class) {
                defaultValue = false;
            } else {
                defaultValue = ConvertUtils.convert(0, propertyType);
            }
        }

        DynamicProperty property = new DynamicProperty(name, propertyType, defaultValue, isReadonly);
        addProperty(property);
        return property;
    }

    /**
     * Every register method funnels through here. A jsonSerializerProperties list that was already
     * built is not rebuilt by this call; only resetProperties clears it.
     */
    public void addProperty(DynamicProperty property) {
        _properties.add(property);
    }

    public final DynamicProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicCollectionProperty getLocaleProperty() {
        // Returns null when no property has the locale name; a property with that name that is not
        // a collection property raises ClassCastException from the cast.
        return (DynamicCollectionProperty) getProperty(LocalePropertyName);
    }
    
    public static final String LocalePropertyName = "multilanguagetext";
    /**
     * Repeat calls return the item type of the existing locale property instead of adding another
     * one. The child type is named "locale" and its table alias is this type's alias plus "_L",
     * e.g. "t_item" gives "t_item_L"; a null alias yields "null_L" by string concatenation.
     */
    public DynamicObjectType getOrCreateLocaleType(){
    	DynamicCollectionProperty cp = (DynamicCollectionProperty)getProperty(LocalePropertyName);
    	if(cp != null){
    		return (DynamicObjectType)cp.getItemType();
    	}
    	String tableName = this.getAlias() +"_L";
    	DynamicObjectType localeDt = new DynamicObjectType("locale");
    	localeDt.setAlias(tableName);
    	//add pkid property
    	String pkName ="pkid";    	
    	// The factory hooks may be overridden to change the property class or default, but the
    	// name and alias are set again here, so the column names Fpkid and FLocaleId stay fixed.
    	DynamicSimpleProperty prop =createLocaleTypePkProperty();
    	prop.setName(pkName);
    	prop.setPrimaryKey(true);
    	prop.setAlias("F"+pkName);
    	localeDt.registerSimpleProperty(prop);
    	
    	prop = createLocaleTypeLocaleProperty();
    	prop.setName("localeid");
    	prop.setAlias("FLocaleId");
    	localeDt.registerSimpleProperty(prop);
    	// The child type is linked to this type only through this property, which is why
    	// getOrCreateLocaleType looks it up by name first.
    	cp = new DynamicLocaleProperty(LocalePropertyName,localeDt);
    	addProperty(cp);
    	return localeDt;
    	
    }
    
    public final static String LOCALEID ="localeid";
    /**
     * Default pk property is a String with no default value; the locale property below defaults to
     * "zh_CN" so new rows carry a locale without an explicit assignment.
     */
    protected DynamicSimpleProperty createLocaleTypePkProperty(){    	
    	return new  DynamicSimpleProperty("pkid",String.class,null);
    }
    protected DynamicSimpleProperty createLocaleTypeLocaleProperty(){    	
    	return new  DynamicSimpleProperty("localeid",String.class,"zh_CN");
    }
    
    public final DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        // A complex property must already know its target type; otherwise registration fails
        // before anything is added to the collection.
        if (property.getComplexType() == null) {
            throw new ORMArgInvalidException("??????", MessageFormat.format(ResManager.loadKDString(
                    "对实体类型{0}注册复杂属性{1}失败,属性类型dataEntityType不能为空！", "014009000001708", SubSystemType.SL),
                    this.getName(), property.getName()));
        }

        addProperty(property);
        return property;
    }

    public final DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {

        // Same guard for collection properties: the item type must be set before the property
        // joins the collection.
        if (property.getDynamicCollectionItemPropertyType() == null) {
            throw new ORMArgInvalidException("??????", String.format(ResManager.loadKDString(
                    "对实体类型%s注册复杂属性%s失败,属性类型itemDataEntityType不能为空！", "014009000001709", SubSystemType.SL),
                    this.getName(), property.getName()));
        }
        addProperty(property);
        return property;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) _properties.get(propertyName);
    }

    // 构造动态对象实体，即DynamicObject的实例。
    @Override
    public final Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public Object createInstance(boolean isQueryObj) {
        return new DynamicObject(this, isQueryObj);
    }

    private ISimpleProperty _primaryKey;

    // 获取主键。即Entity标记PrimaryKey为true的属性。
    @Override
    public final ISimpleProperty getPrimaryKey() {
        // The first simple property flagged as primary key in collection order wins. When none
        // exists the field stays null and every call rescans the collection.
        if (_primaryKey == null) {
            for (IDataEntityProperty prop : _properties) {
                if (prop instanceof ISimpleProperty && ((ISimpleProperty) prop).isPrimaryKey()) {
                    _primaryKey = (ISimpleProperty) prop;
                    break;
                }
            }
        }
        return _primaryKey;
    }

    @Override
    public String toString() {
        return getExtendName();
    }

    // 取得DataEntityType标记
    @Override
    public final DataEntityTypeFlag getFlag() {
        return _flag;
    }

    // 指示dataEntity是否已经被修改，即DataEntityState.Dirty
    @Override
    public boolean isDirty(Object dataEntity) {
        // ConvertToDynamicObject throws ORMArgInvalidException for null or for any object that is
        // not a DynamicObject; the dirty, snapshot and from-database methods below share this
        // check.
        return ConvertToDynamicObject(dataEntity).getDataEntityState().getDataEntityDirty();
    }

    // 获取已修改的属性集合，即DataEntityState.GetDirtyProperties
    @Override
    public List<IDataEntityProperty> getDirtyProperties(Object dataEntity) {

        return ConvertToDynamicObject(dataEntity).getDataEntityState().GetDirtyProperties();
    }

    @Override
    public List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean includehasDefualt) {
        return ConvertToDynamicObject(dataEntity).getDataEntityState().GetDirtyProperties(includehasDefualt);
    }

    @Override
    public boolean isEmpty(Object dataEntity) {
        // A null entity counts as empty; otherwise the entity is empty only when every property
        // reports empty, so a type without properties treats any non-null entity as empty.
        if (dataEntity == null) {
            return true;
        }
        for (IDataEntityProperty prop : this.getProperties()) {
            if (!prop.isEmpty(dataEntity)) {
                return false;
            }
        }
        return true;

    }

    // 设置dataEntity是否已经被修改，即DataEntityState.Dirty
    @Override
    public void setDirty(Object dataEntity, boolean newValue) {

        ConvertToDynamicObject(dataEntity).getDataEntityState().setDirty(newValue);

    }

    // 获取主键的快照，即DataEntityState.PkSnapshotSet。
    @Override
    public PkSnapshotSet getPkSnapshot(Object dataEntity) {

        return ConvertToDynamicObject(dataEntity).getDataEntityState().getPkSnapshotSet();
    }

    @Override
    public boolean isQueryObj(Object dataEntity) {
        // Unlike the neighbouring methods this casts directly, so null gives NullPointerException
        // and another type gives ClassCastException instead of ORMArgInvalidException.
        return ((DynamicObject) dataEntity).isQueryObj();
    }

    // 设置主键快照，即DataEntityState.PkSnapshotSet。
    @Override
    public void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshotSet) {

        ConvertToDynamicObject(dataEntity).getDataEntityState().setPkSnapshotSet(pkSnapshotSet);
    }

    // 标记dataEntity数据来自数据库
    @Override
    public void setFromDatabase(Object dataEntity) {

        DynamicObject dynamicObject = ConvertToDynamicObject(dataEntity);

        dynamicObject.getDataEntityState().setFromDatabase(true);

    }

    private static DynamicObject ConvertToDynamicObject(Object dataEntity) {
        if (dataEntity == null) {
            throw new ORMArgInvalidException("??????",
                    ResManager.loadKDString("转换对象为动态实体失败，要转换的对象不能为空！", "014009000001720", SubSystemType.SL));
        }
        if (!(dataEntity instanceof DynamicObject)) {
            throw new ORMArgInvalidException("??????", String.format(ResManager
                    .loadKDString("转换对象%s为动态实体失败，该对象必须是DynamicObject类型！", "014009000001721", SubSystemType.SL),
                    dataEntity.toString()));
        }
        return (DynamicObject) dataEntity;
    }

    private List<IDataEntityProperty> jsonSerializerProperties;

    /**
     * 获取属性集合。
     *
     * @return 属性集合
     */
    @Override
    @CollectionPropertyAttribute(collectionItemPropertyType = DynamicProperty.class)
    @KSMethod
    public DataEntityPropertyCollection getProperties() {
        return _properties;
    }

    public final DynamicObjectType Extract(ExtractOption option) {
        // A null option returns this same instance, not a copy.
        if (option == null) {
            return this;
        }
        return Extract(this, option);
    }

    private static DynamicObjectType Extract(DynamicObjectType sourceDt, ExtractOption option) {
        Set<String> selectedProperties = option.GetExtractedProperties(sourceDt.getName());
        // A null selection for this type's name keeps the whole type, and the original instance is
        // shared with the pruned result.
        if (selectedProperties == null) {
            return sourceDt;
        }

        // Only the class, flag and name are carried over; alias, cache type, extended name, route
        // key and display name keep their defaults in the copy.
        DynamicObjectType cloneDt = new DynamicObjectType();
        cloneDt._clrType = sourceDt._clrType;
        cloneDt._flag = sourceDt._flag;
        cloneDt._name = sourceDt._name;
        // Reads the cached field rather than getPrimaryKey, so a source whose primary key was
        // never resolved yields a copy with no cached key; getPrimaryKey on the copy will scan for
        // it later.
        String pk = sourceDt._primaryKey == null ? null : sourceDt._primaryKey.getName();
        List<IDataEntityProperty> newProperties = new ArrayList<>();

        for (IDataEntityProperty property : sourceDt.getProperties()) {
            String currentPropertyName = property.getName();
            // Names missing from the selection set are dropped, together with any nested type they
            // would have led to.
            if (!exists(selectedProperties, currentPropertyName)) {
                continue;
            }
            try {
                DynamicProperty cloneProperty = (DynamicProperty) property.clone();
                DynamicCollectionProperty colp = cloneProperty instanceof DynamicCollectionProperty
                        ? (DynamicCollectionProperty) cloneProperty : null;
                if (colp != null) {
                    // Nested item and complex types are pruned recursively with the same option,
                    // each using the selection registered under its own type name.
                    DynamicObjectType itemDt = Extract(colp.getDynamicCollectionItemPropertyType(), option);
                    colp._collectionItemPropertyType = itemDt;
                } else {
                    DynamicComplexProperty cpx = cloneProperty
                            instanceof DynamicComplexProperty ? (DynamicComplexProperty) cloneProperty : null;
                    if (cpx != null) {
                        DynamicObjectType complexDt = Extract(cpx.getDynamicComplexPropertyType(), option);
                        cpx._dynamicComplexPropertyType = complexDt;
                    }
                }

                newProperties.add(cloneProperty);
            } catch (CloneNotSupportedException e) {

            }
        }
        cloneDt._properties = new DynamicPropertyCollection(newProperties, cloneDt);

        DynamicProperty newPk = null;
        RefObject<IDataEntityProperty> pkRef = new RefObject<>(newPk);
        // Looks the key up by name in the copy's collection so the cached key points at the cloned
        // property, not the source's; if the key was not selected, _primaryKey stays null.
        boolean foundPk = pk != null && cloneDt.getProperties().tryGetValue(pk, pkRef);
        newPk = (DynamicProperty) pkRef.argvalue;
        if (foundPk) {
            cloneDt._primaryKey = (DynamicSimpleProperty) newPk;
        }
        return cloneDt;
    }

    // 重置属性
    protected void resetProperties(List<IDataEntityProperty> newProperties) {
        // Clears the serializer cache and renumbers ordinals 0 to n-1 in list order; every element
        // must be a DynamicProperty or the cast throws.
        this.jsonSerializerProperties = null;
        this._properties = new DynamicPropertyCollection(newProperties, this);

        int i = 0;
        for (IDataEntityProperty prop : newProperties) {
            DynamicProperty p = (DynamicProperty) prop;
            p.setOrdinal(i);
            i++;
        }

    }

    private static boolean exists(Set<String> names, String propertyName) {
        if (names != null) {
            // A null name set selects nothing, so every property is skipped.
            return names.contains(propertyName);
        }
        return false;
    }

    private List<ISimpleProperty> sortProperties;
    private boolean unmodifiable;

    /**
     * Package-visible and not assigned in this class; getParent returns whatever other code in the
     * package stores here.
     */
    IDataEntityType _parent;

    @Override
    public IDataEntityType getParent() {
        return _parent;
    }

    @Override
    public Object getParent(Object dataEntity) {

        if (dataEntity instanceof DynamicObject) {
            return ((DynamicObject) dataEntity).getParent();
        }
        return null;
    }

    // 获取或设置排序属性集合
    @Override
    public List<ISimpleProperty> getSortProperties() {
        // Created lazily and returned as the live list, so callers add sort properties by
        // modifying the returned list.
        if (sortProperties == null) {
            sortProperties = new ArrayList<ISimpleProperty>();
        }
        return sortProperties;
    }

    /**
     * Bypasses setName, so the type starts with a null name until one is assigned.
     */
    public DynamicObjectType() {
        _properties = new DynamicPropertyCollection(new ArrayList(), this);
    }

    private DataEntityTypeFlag _flag = DataEntityTypeFlag.Class;
    private DynamicPropertyCollection _properties;
    private String dbRouteKey = "";
    private LocaleString displayName;
    private String _extendName;

    @KSMethod
    @Override
    public synchronized List<IDataEntityProperty> getJsonSerializerProperties() {
        if (jsonSerializerProperties == null) {
            jsonSerializerProperties = new ArrayList<IDataEntityProperty>();
            for (IDataEntityProperty prop : getProperties()) {
                if (prop.isJsonSerialize()) {
                    jsonSerializerProperties.add(prop);
                }
            }
        }
        return jsonSerializerProperties;
    }

    /**
     * 深克隆元数据
     *
     * @return Object
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone is shallow, so each property is cloned and reparented to the copy before
        // resetProperties installs them, renumbers ordinals and clears the serializer cache. The
        // afterClone hooks run only after the new collection is in place, properties first and the
        // type last.
        DynamicObjectType cloneDT = (DynamicObjectType) super.clone();
        // 元数据中须克隆属性集。
        List<IDataEntityProperty> newProperties = new ArrayList<>(this.getProperties().size());
        for (IDataEntityProperty property : this.getProperties()) {
            DynamicProperty cloneProp = (DynamicProperty) property.clone();
            cloneProp.setParent(cloneDT);
            newProperties.add(cloneProp);
        }
        cloneDT.resetProperties(newProperties);
        for (IDataEntityProperty property : cloneDT.getProperties()) {
            DynamicProperty cloneProp = (DynamicProperty) property;
            cloneProp.afterClone();
        }
        cloneDT.afterClone();
        return cloneDT;
    }

    protected void afterClone() {
        // The cached key would still point at the source type's property object; resetting the
        // flag lets the copy be edited even when the source was locked.
        _primaryKey = null; // 清空缓存数据
        unmodifiable = false;
    }

    public boolean isUnmodifiable() {
        return unmodifiable;
    }

    protected void setUnmodifiable(boolean unmodifiable) {
        this.unmodifiable = unmodifiable;
    }

    @Override
    public void checkUnmodifiable() {
        if (isUnmodifiable()) {
        }
    }

    @Override
    public Set<String> getFullIndexFields() {
        return new HashSet<>();
    }

    @Override
    public boolean isFullIndexDataSynced() {
        return false;
    }
    
    
}
