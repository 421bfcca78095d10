/*
 * Static configuration for the ORM. A static initializer loads entity-type classes and an
 * ORMEntityInvoker by reflection, and the static helpers use them to classify types and properties
 * and to resolve entity types by name. Resolution goes through getDataEntityType, which walks
 * dotted paths across collection and complex properties. Each root or referenced type comes from
 * doGetDataEntityType, which fills a caller-supplied cache keyed by lowercase name and times each
 * fetch in the thread's ORMCostStat. setEntityMetaProvider replaces the invoker, and every later
 * call uses the replacement.
 */
package kd.bos.orm.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class ORMConfiguration
{
	private static Log log = LogFactory.getLog(ORMConfiguration.class);
	/**
	 * Stays null when any lookup in the static initializer fails before it is assigned, until
	 * setEntityMetaProvider sets one.
	 */
	private static ORMEntityInvoker ormEntityInvoker;	
	private static Class<?> multiLangTextPropCls;
	private static Class<?> entryEntityTypeCls;
	private static Class<?> subEntryEntityTypeCls;
	private static Class<?> baseDataEntityTypeCls;
	private static ORMOptimization ormOptimization = new ORMOptimization();
	
	/**
	 * Failures are logged, not rethrown, so class loading still succeeds; any field assigned after
	 * the failing lookup stays null.
	 */
	static
	{
		String invokerImpl = "kd.bos.entity.query.ORMEntityInvokerImpl";
		try
		{
			multiLangTextPropCls = Class.forName("kd.bos.entity.property.MuliLangTextProp");
			entryEntityTypeCls = Class.forName("kd.bos.entity.EntryType");
			subEntryEntityTypeCls = Class.forName("kd.bos.entity.SubEntryType");
			baseDataEntityTypeCls = Class.forName("kd.bos.entity.BasedataEntityType");
			ormEntityInvoker = (ORMEntityInvoker) Class.forName(invokerImpl).newInstance();
		}
		catch (Exception e)
		{
			log.warn("Failed to init ORMConfiguration:" + e.getMessage(), e);
		}
	}

	/**
	 * 判断entityType是否是分录类型
	 */
	public static boolean isEntryEntityType(IDataEntityType entityType){
		// An entry or a sub-entry type both count, and isAssignableFrom also accepts their
		// subclasses.
		return entryEntityTypeCls.isAssignableFrom(entityType.getClass())
				|| subEntryEntityTypeCls.isAssignableFrom(entityType.getClass());
	}
	
	/**
	 * 判断是否是基础数据库路由
	 */
	public static boolean isBasedataRoute(IDataEntityType entityType){
		// The route keys are compared without regard to case.
		return DBRoute.basedata.getRouteKey().equalsIgnoreCase(entityType.getDBRouteKey());
	}
	
	/**
	 * 判断是否是基础数据
	 */
	public static boolean isBasedata(IDataEntityType entityType){
		return baseDataEntityTypeCls.isAssignableFrom(entityType.getClass());
	}
	
	/**
	 * 获取多选基础资料字段的实体类型
	 */
	public static IDataEntityType getMulBasedataProp(IDataEntityProperty propertyType){
		return ormEntityInvoker.getMulBasedataPropDataEntityType(propertyType);
	}
	
	/**
	 * 判断是否是多选基础资料字段
	 */
	public static boolean isMulBasedataProp(IDataEntityProperty propertyType){
		return ormEntityInvoker.getMulBasedataPropDataEntityType(propertyType) != null;
	}
	
	/**
	 * 判断是否是多选基础资料分录
	 */
	public static boolean isMulBasedata(IDataEntityType entityType){
		// A multi-select base-data entry is recognised through its parent: the parent's property
		// named after this type must be a multi-select base-data property. A type with no parent
		// never qualifies.
		IDataEntityType mulbdMainEntityType = entityType.getParent();
		if(mulbdMainEntityType != null){
			IDataEntityProperty fkProperty = mulbdMainEntityType.getProperties().get(entityType.getName());
			return ORMConfiguration.isMulBasedataProp(fkProperty);
		}
		return false;
	}
	
	/**
	 * 克隆实体类型，并使克隆后的属性顺序与原实体类型一致
	 */
	public static IDataEntityType cloneDataEntityType(IDataEntityType dt){
			// The invoker's clone may list properties in another order. The clone's properties are
			// therefore indexed by lowercase name, cleared, and re-added in the source's order; a
			// source [id, number, name] and a clone [name, id, number] give a clone [id, number,
			// name].
			TraceSpan ts = Tracer.create("ORM", "cloneDataEntityType");
			try(TraceSpan span = ts) {
				IDataEntityType clone = ormEntityInvoker.cloneDataEntityType(dt);
				
				DataEntityPropertyCollection clonePS = clone.getProperties();
				Map<String, IDataEntityProperty> propertiesSet = new HashMap<>(clonePS.size());
				for(int i = 0 , n = clonePS.size(); i < n; i++)
					propertiesSet.put(clonePS.get(i).getName().toLowerCase(), clonePS.get(i));
					
				clonePS.clear();
				DataEntityPropertyCollection dtPS = dt.getProperties();
				for(int i = 0, n=dtPS.size(); i < n; i++)
					clonePS.add(propertiesSet.get(dtPS.get(i).getName().toLowerCase()));
					
				return clone;
			}
	}
	/**
	 * Resolves in three steps: first the cache only (dotted paths included), then the property's
	 * own complex type, then a full lookup that also fills the cache. It throws when the invoker
	 * yields no entity name.
	 */
	public static DynamicObjectType getBaseDataEntityType(IComplexProperty basedataProperty,Map<String, IDataEntityType> entityTypeCache){
		String entityName = ormEntityInvoker.getBaseDataEntityName(basedataProperty);
		if(entityName == null)
		{
			throw new RuntimeException(basedataProperty.getParent()+"的属性\""+basedataProperty.getName()+"\"所引用的对象名为空。");
		}
		DynamicObjectType ret = getDataEntityType(entityName,entityTypeCache,true);
		if(ret == null)
		{
			if(basedataProperty.getComplexType() != null)
			{
				ret = (DynamicObjectType)basedataProperty.getComplexType();
			}
			else
			{
				ret = getDataEntityType(entityName,entityTypeCache);
			}
		}
		
		return ret;
	}
	public static boolean isMultiLangPropertyType(IDataEntityProperty peropertyType)
	{
		// The class check comes first. Otherwise a property counts as multi-language when its
		// parent type is named "locale" in any case, or when the parent's alias ends with "_L".
		boolean b = multiLangTextPropCls.isAssignableFrom(peropertyType.getClass());
		if(!b){
			IDataEntityType dt = peropertyType.getParent();
			if(dt!=null){
				b = dt.getName().equalsIgnoreCase("locale") || (dt.getAlias()!=null && dt.getAlias().endsWith("_L"));
			}
		}
		return b;
	}
	
	public static void setEntityMetaProvider(ORMEntityInvoker ormEntityInvoker)
	{
		ORMConfiguration.ormEntityInvoker = ormEntityInvoker;
	}
	
	public static DynamicObjectType getDataEntityType(String entityNamePath, Map<String, IDataEntityType> entityTypeCache)
	{
		return getDataEntityType(entityNamePath,entityTypeCache,false);
	}
	private static DynamicObjectType getDataEntityType(String entityNamePath, Map<String, IDataEntityType> entityTypeCache,boolean onlyAtCache)
	{
		// For a plain name, cache-only mode reads the lowercase key and nothing else, while normal
		// mode may fetch and cache.
		if(entityNamePath.indexOf('.') == -1)
		{
			if(onlyAtCache){
				return (DynamicObjectType) entityTypeCache.get(entityNamePath.toLowerCase());
			}
			return doGetDataEntityType(entityNamePath,entityTypeCache);
		}
		
		// For a path such as "a.b.c", the root "a" is always fetched fully, even in cache-only
		// mode. Each later segment is trimmed and must name either a collection property (step
		// into its item type) or a complex property (step into its referenced type, re-resolved by
		// name). Anything else throws IllegalArgumentException.
		String[] entityNames = entityNamePath.split("\\.");
		IDataEntityType root = doGetDataEntityType(entityNames[0],entityTypeCache);
		IDataEntityType ret = root;
		for(int i=1; i < entityNames.length; i++)
		{
			String entityName = entityNames[i].trim();
			IDataEntityProperty dp = ret.getProperties().get(entityName);
			if(dp instanceof ICollectionProperty)
			{
				ret = ((ICollectionProperty)dp).getItemType();
			}
			else if(dp instanceof IComplexProperty)
			{
				ret = ((IComplexProperty)dp).getComplexType();
				if(onlyAtCache){
					// In cache-only mode, a referenced type missing from the cache ends the walk
					// with null.
					ret = (DynamicObjectType)entityTypeCache.get(ret.getName().toLowerCase());
					if(ret==null ){
						return null;
					}
				}else{
					ret = doGetDataEntityType(ret.getName(),entityTypeCache);
				}
				
			}
			else
			{
				throw new IllegalArgumentException(entityName + " is not an entity.");
			}
		}
		
		return (DynamicObjectType)ret;
	}
	
	private static DynamicObjectType doGetDataEntityType(String entityName, Map<String, IDataEntityType> entityTypeCache)
	{
		// On a miss, the fetched type is stored under the lowercase key, so later calls with any
		// casing of the name hit the cache.
		if(entityTypeCache != null)
		{
			String key = entityName.toLowerCase();
			DynamicObjectType type = (DynamicObjectType)entityTypeCache.get(key);
			if(type == null){
				ORMCostStat stat = ORMCostStat.get().beginMeta();
				try{
					TraceSpan ts = Tracer.create("ORM", "getDataEntityType");
					try(TraceSpan span = ts) {
						type = ormEntityInvoker.getDataEntityType(entityName);
						entityTypeCache.put(key, type);
					}
				}catch(Exception e){
					// Any failure while fetching or storing is wrapped with the entity name. The
					// finally block closes the meta timing whether or not the fetch failed.
					throw new EntityNotExistsException("Entity "+entityName+" get error: "+e.getMessage(),e);
				}finally{
					stat.endMeta();
				}
			}
			return type;
		}
		else
		{
			// Without a cache, every call goes to the invoker, and exceptions pass through
			// unwrapped.
			ORMCostStat stat = ORMCostStat.get().beginMeta();
			try{
				TraceSpan ts = Tracer.create("ORM", "getDataEntityType");
				try(TraceSpan span = ts) {
					return ormEntityInvoker.getDataEntityType(entityName);
				}
			}finally{
				stat.endMeta();
			}
		}
	}
	
	/**
	 * ORM优化配置项
	 */
	public static ORMOptimization getOptimization() {
		return ormOptimization;
	}
}
