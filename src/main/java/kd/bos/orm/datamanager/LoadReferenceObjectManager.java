/*
 * Fills in reference properties that were left unloaded. It walks the given entities, groups every
 * non-empty reference oid by the referenced type's extend name, reads each group from the database
 * and pushes the loaded objects back into the owning entities. GetTasks builds the groups into the
 * shared _loadTasks map through a walker callback. DoTasks reads each group's oids, and Map
 * matches the read rows to references by primary key. Each reference remembers every (property,
 * owner) pair pointing at it, so one read serves every owner of the same oid.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityReference;
import kd.bos.dataentity.entity.DataEntityReferenceList;
import kd.bos.dataentity.entity.DataEntityWalkerEventArgs;
import kd.bos.dataentity.entity.DataEntityWalkerListner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.impl.DataManager;

/** 
 延迟加载引用属性值管理器
 
*/
public class LoadReferenceObjectManager
{
	private IDataEntityType _dt;
	/**
	 * Reference schema built once in the constructor for _dt; while it is null GetTasks returns no
	 * tasks.
	 */
	private DataEntityReferenceSchema _refSchema;
	/**
	 * Tasks keyed by the referenced type's extend name. The map is cleared at the start of each
	 * GetTasks call that has entities to walk, so only that call's tasks are returned.
	 */
	private Map<String, DataEntityReferenceList> _loadTasks;
	/**
	 * Passed to both the schema builder and the entity walker, so both cover the same set of
	 * properties.
	 */
	private boolean _onlyDbProperty;
	protected LoadReferenceObjectManager(IDataEntityType dt)
	{
		this(dt,true);
	}
	public LoadReferenceObjectManager(IDataEntityType dt, boolean onlyDbProperty)
	{
		if (dt == null)
		{
			throw new ORMArgInvalidException("??????", ResManager.loadKDString("创建延迟读取未填充引用属性器LoadReferenceObjectManager失败，参数实体类型[IDataEntityType]不能为空！", "002032030001579", SubSystemType.BOS));
		}
		_onlyDbProperty = onlyDbProperty;
		_dt = dt;
		DataEntityReferenceSchema referenceSchema = new DataEntityReferenceSchema();
		_refSchema = referenceSchema.getReferenceSchema(_dt, getOnlyDbProperty());
		_loadTasks = new ConcurrentHashMap <>();
	}
	public final boolean getOnlyDbProperty()
	{
		return _onlyDbProperty;
	}

	/**
	 * With no read conditions, every group is read by oid alone.
	 */
	public final void Load(Object[] dataEntities)
	{
		DoTasks(GetTasks(dataEntities));
	}
	/**
	 * Keys are reference property names; a group whose reference property is a key is read with
	 * that value as its where SQL.
	 */
	public final void Load(Object[] dataEntities, HashMap<String, String> dictReferenceWhere)
	{
		DoTasks(GetTasks(dataEntities), dictReferenceWhere);
	}

	/**
	 * One empty list returned by every call that has nothing to walk.
	 */
	private static final List<DataEntityReferenceList> _emptyTasks = new ArrayList<DataEntityReferenceList>();

	/**
	 * The walker calls back once per property path; the callback fills _loadTasks, and its values
	 * are returned as the tasks for DoTasks.
	 */
	protected Collection<DataEntityReferenceList> GetTasks(Object[] dataEntities)
	{
		if (_refSchema == null || dataEntities == null || dataEntities.length == 0)
		{
			return _emptyTasks;
		}
		_loadTasks.clear();
		DataEntityWalkerListner listner = new DataEntityWalkerListner()//create local class and instance from abstract class.
		{

		public void callback(DataEntityWalkerEventArgs e)
		{
			// Only schema items on the walker's current path are handled; each gives an oid
			// property to read the key from and an object property to fill later.
			for(DataEntityReferenceSchemaItem item : _refSchema.getItemsByPropertyPath(e.getPropertyStock().getPropertyPath(), true))
			{
				String lastKey = "";
				DataEntityReferenceList list = null;
				for(Object dataEntity : e.getDataEntities())
				{
					Object oid = item.getReferenceOidProperty().getValueFast(dataEntity);
					// Oids that IsDbNull treats as empty (null, Integer or Long zero, blank text)
					// are skipped, so no reference or read is made for them.
					if(LoadReferenceObjectManager.IsDbNull(oid))
					{
						continue;
					}
					IDataEntityType refDT = item.getReferenceObjectProperty().getComplexType(dataEntity);
					if(refDT == null)
					{
						continue;
					}
					String taskKey = refDT.getExtendName();
					// The map lookup is redone only when the extend name differs from the previous
					// entity's, so a run of entities of one referenced type reuses the same list.
					if (!taskKey.equals(lastKey))
					{
						lastKey = taskKey;
						list = _loadTasks.get(taskKey);
						if (list == null)
						{
							list = new DataEntityReferenceList(item.getReferenceObjectProperty().getComplexType(dataEntity));
							_loadTasks.put(taskKey, list);
						}
					}
					DataEntityReference entityRef;

					// An oid already in the list reuses its reference, so two owners of oid 5
					// share one reference; either way the current property and owner are appended
					// to that reference's list.
					RefObject<DataEntityReference> tempRef_entityRef = new RefObject<DataEntityReference>(null);
					if (list.TryGet(oid, tempRef_entityRef))
					{
						AutoDataEntityReference t1 = (AutoDataEntityReference)tempRef_entityRef.argvalue;
						entityRef = t1;
					}
					else
					{
						entityRef = new kd.bos.orm.datamanager.LoadReferenceObjectManager.AutoDataEntityReference(oid);
						list.add(entityRef);
					}

					((AutoDataEntityReference)entityRef).setReferencePropertyName(item.getReferenceObjectProperty().getName());
					((AutoDataEntityReference)entityRef).list.add(Tuple.create(item.getReferenceObjectProperty(), dataEntity));
				}
			}
		}
		};

		OrmUtils.DataEntityWalker(Arrays.asList(dataEntities), _dt, listner, _onlyDbProperty);
		return _loadTasks.values();
	}

	/**
	 * Only null, an Integer or Long equal to zero, and a blank String count as no reference; any
	 * other value, of any other type, counts as a key.
	 */
	private static boolean IsDbNull(Object oid)
	{
		if(oid == null)
		{
			return true;
		}
		if(oid instanceof Integer)
		{
			return ((Integer)oid == 0);
		}
		if(oid instanceof Long)
		{
			return ((Long)oid == 0);
		}
		if(oid instanceof String)
		{
			return StringUtils.isBlank((String)oid);
		}
		return false;
	}

	/**
	 * Reference that records each (property, owner) pair pointing to its oid, so setting the
	 * loaded entity once writes it into all of those owners.
	 */
	private static final class AutoDataEntityReference extends DataEntityReference
	{
		private String referencePropertyName;

		public String getReferencePropertyName()
		{
			return referencePropertyName;
		}
		public void setReferencePropertyName(String value)
		{
			referencePropertyName = value;
		}
		/**
		 * Filled by GetTasks in walk order; setDataEntity reads the first entry to decide sharing.
		 */
		public ArrayList<Tuple<IComplexProperty, Object>> list = new ArrayList<Tuple<IComplexProperty, Object>>();

		public AutoDataEntityReference(Object oid)
		{
			super(oid);
		}

		public Object getDataEntity()
		{
			return super.getDataEntity();
		}
		public void setDataEntity(Object value)
		{
			 if (super.getDataEntity() != value)
			{
			  super.setDataEntity(value);
				// The first owner's property decides sharing for all owners, and a property with
				// no complex type counts as shared.
				IDataEntityType dt = list.get(0).item1.getComplexType();
				boolean bShare = dt == null ? true : dt.getCacheType() == DataEntityCacheType.Share;

				if (bShare)
				{
					for(Tuple<IComplexProperty, Object> item : list)
					{
						IComplexProperty prop = item.item1;
						// A null value is written only to properties marked DbIgnore; other owners
						// keep whatever they held.
						if (value != null || prop.isDbIgnore())
						{
							prop.loadValue(item.item2, value);
						}
					}
				}
				else
				{
					for(Tuple<IComplexProperty, Object> item : list)
					{
						// For types that are not shared, each owner gets its own clone of the
						// loaded object, so a change made through one owner does not reach
						// another.
						item.item1.loadValue(item.item2, OrmUtils.clone((DynamicObject)value, false, false));
					}
				}
			}
		}
	}

	/**
	 * Runs the tasks with an empty condition map, so each group is read by oid.
	 */
	protected void DoTasks(Collection<DataEntityReferenceList> tasks)
	{
				DoTasks(tasks, new HashMap<String, String>());
	}

	/**
	 从数据库中获取延迟读取的引用属性值
	 
	 <param name="tasks">属性值读取任务集合</param>
	 <param name="dictReferenceWhere">key:主实体中类型为唯一标识的引用属性名称,value:读取条件，如果属性名称作为key存在，则自动开启指定读取条件，否则按oid条件读取</param>
	 */
	protected void DoTasks(Collection<DataEntityReferenceList> tasks, HashMap<String, String> dictReferenceWhere)
	{
		if (tasks == null || tasks.size() == 0)
		{
			return;
		}

		for(DataEntityReferenceList task : tasks)
		{
			Object[] oids;
			oids = task.GetNotLoadedOids();
			// A group with no oids to load is skipped without any read.
			if (oids.length > 0)
			{
				String sql = "";
				RefObject<DataEntityReference> tempRef_item = new RefObject<DataEntityReference>(null);
				AutoDataEntityReference item = null;
				// The reference of the first oid supplies the property name that picks the
				// condition, and the whole group is read under that one choice.
				if (task.TryGet(oids[0], tempRef_item))
				{
					AutoDataEntityReference t = (AutoDataEntityReference)tempRef_item.argvalue;
					item = t;
				}
				else
				{
					item = new AutoDataEntityReference(oids[0]);
					task.add(item);
				}


				Object[] dataEntities;
				// A condition applies only when the map has an entry for that property name; the
				// oids still go into the ReadWhere together with the SQL.
				if ((dictReferenceWhere.size() > 0) && ((sql = (dictReferenceWhere.get(item.getReferencePropertyName()))) != null))
				{
					ReadWhere where = new ReadWhere(oids);
					where.setWhereSql(sql);
					dataEntities = Read(task.getDataEntityType(), where);
				}
				else
				{
					dataEntities = Read(task.getDataEntityType(), oids);
				}

				Map(task, dataEntities);
			}
		}
	}

	/**
	 * Matches each read entity to its reference by primary key and sets it, which through
	 * AutoDataEntityReference.setDataEntity fills every owner; read entities whose key is not in
	 * the group are ignored.
	 */
	private static void Map(DataEntityReferenceList task, Object[] dataEntities)
	{
		if (dataEntities == null)
		{
			return;
		}
		ISimpleProperty pk = task.getDataEntityType().getPrimaryKey();
		assert pk != null;
		DataEntityReference refItem = null;
		for (Object item : dataEntities)
		{
			Object oid = pk.getValue(item);
			RefObject<DataEntityReference> refItemRef = new RefObject<DataEntityReference>(refItem);
			boolean tempVar = task.TryGet(oid, refItemRef);
			refItem = refItemRef.argvalue;
			if (tempVar)
			{
				refItem.setDataEntity(item);
			}
		}
	}

	/**
	 * Each read builds a new DataManager for the referenced type.
	 */
	protected Object[] Read(IDataEntityType dt, Object[] oids)
	{
		return new DataManager(dt).read(oids);
	}
	protected Object[] Read(IDataEntityType dt, ReadWhere where)
	{
		return new DataManager(dt).read(where);
	}
}
