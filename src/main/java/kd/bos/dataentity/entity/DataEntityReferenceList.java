/*
 * Keeps an ordered list of data entity references for one entity type. Beside the list it holds a
 * concurrent map from each reference's OID to a reference, so lookups by primary key avoid
 * scanning the list. Every insertion goes through addToDictionary, which rejects null items and
 * null OIDs before the list is touched, and clear and remove keep the map in step with the list.
 * addId reuses the reference already mapped to an OID, and the not-loaded helpers later pick out
 * references whose entity has not been loaded yet.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;

public final class DataEntityReferenceList extends ArrayList<DataEntityReference> {

	private static final long serialVersionUID = -3314078787849194718L;

	/**
	 * OID 到 DataEntityReference的词典
	 */
	private ConcurrentHashMap<Object, DataEntityReference> _dict;
	
	/**
	 * Set only by the string constructor; otherwise it stays null and getDataEntityTypeName reads
	 * the name from dataEntityType instead.
	 */
	private String _dataEntityTypeName;
	private IDataEntityType dataEntityType;

	/**
	 * 构造对象引用列表
	 * 
	 * @see IDataEntityType
	 * @param dataEntityType
	 *            实体类型
	 */
	public DataEntityReferenceList(IDataEntityType dataEntityType) {
		if (dataEntityType == null) {
			throw new ORMArgInvalidException("??????",
					ResManager.loadKDString("构造实体引用列表DataEntityReferenceList失败，构造参数不能为空！", "014009000001637", SubSystemType.SL)); 
		}

		this.setDataEntityType(dataEntityType);
		_dict = new ConcurrentHashMap<Object, DataEntityReference>();
	}
	
	public DataEntityReferenceList(String dataEntityTypeName) {
		if (StringUtils.isEmpty(dataEntityTypeName)) {
			throw new ORMArgInvalidException("??????",
					ResManager.loadKDString("构造实体引用列表DataEntityReferenceList失败，构造参数不能为空！", "014009000001637", SubSystemType.SL)); 
		}
		_dataEntityTypeName = dataEntityTypeName;
		_dict = new ConcurrentHashMap<Object, DataEntityReference>();
	}
	public String getDataEntityTypeName() {
		if (this._dataEntityTypeName == null && this.getDataEntityType() != null) {
			return this.getDataEntityType().getName();
		}
		return this._dataEntityTypeName;
	}

	/**
	 * 数据实体类型
	 */
	public IDataEntityType getDataEntityType() {
		return dataEntityType;
	}

	private void setDataEntityType(IDataEntityType value) {
		dataEntityType = value;
	}

	/**
	 * 向列表末尾增加一个数据实体对象
	 * 
	 * @param item
	 *            处理的对象
	 */
	@Override
	public boolean add(DataEntityReference item) {
		// The map is updated before the list, so a null item or null OID throws without leaving a
		// half-added entry; with duplicate OIDs the list keeps both references while the map
		// points at the latest.
		addToDictionary(item);
		return super.add(item);
	}

	/**
	 * 在指定位置插入一个对象
	 * 
	 * @param index
	 *            插入的位置
	 * @param item
	 *            待插入的对象
	 */
	@Override
	public void add(int index, DataEntityReference item) {
		addToDictionary(item);
		super.add(index, item);
	}

	private void addToDictionary(DataEntityReference item) {
		if (item == null) {
			throw new ORMArgInvalidException("??????", ResManager.loadKDString("添加实体失败,试图往引用列表DataEntityReferenceList中添加空实体！", "014009000001638", SubSystemType.SL)); 
		}

		if (item.getOid() == null) {
			throw new ORMArgInvalidException("??????", ResManager.loadKDString("添加实体失败,试图往引用列表DataEntityReferenceList中添加主键值为空的实体！", "014009000001639", SubSystemType.SL)); 
		}
		// A later item with the same OID overwrites the map entry, so key lookups return the most
		// recently added reference.
		this._dict.put(item.getOid(), item);
	}

	/**
	 * 向列表类添加一个主键
	 * 
	 * @param oid
	 *            主键
	 * @return 处理的对象
	 */
	public DataEntityReference addId(Object oid) {
		if (oid == null) {
			throw new ORMArgInvalidException("??????",
					ResManager.loadKDString("添加实体失败,试图往引用对象DataEntityReference中添加空实体！", "014009000001640", SubSystemType.SL)); 
		}
		// Example: addId(5) twice creates one reference on the first call and returns that same
		// instance on the second, leaving size() at 1.
		DataEntityReference item = _dict.get(oid);
		if (item == null) {
			item = new DataEntityReference(oid);
			add(item);
		}
		return item;
	}

	/**
	 * 清除列表中的实体数据
	 */
	@Override
	public void clear() {
		super.clear();
		this._dict.clear();
	}

	/**
	 * Reports through item.argvalue: a null oid or an unknown key sets it to null and returns
	 * false instead of throwing.
	 */
	public boolean TryGet(Object oid, RefObject<DataEntityReference> item) {
		if (oid == null) {
			item.argvalue = null;
			return false;
		}
		DataEntityReference ref = _dict.get(oid);
		if (ref == null) {
			item.argvalue = null;
			return false;
		}
		item.argvalue = ref;
		return true;
	}

	/**
	 * Matches by OID alone, so a different reference instance with the same key counts as
	 * contained; this overloads rather than overrides contains(Object), so a call through an
	 * Object-typed argument reaches ArrayList.contains.
	 */
	public boolean contains(DataEntityReference item) {
		if (item == null || item.getOid() == null) {
			return false;
		}

		return _dict.containsKey(item.getOid());
	}

	/**
	 * OIDs come out in list order, with repeats when the same OID was added twice through add.
	 */
	public Object[] GetOids() {
		Object[] array = new Object[size()];
		int i = 0;
		for (DataEntityReference item : this) {
			array[i] = item.getOid();
			i++;
		}
		return array;
	}
	public Object[] GetNotLoadedOids() {
		// The map size is only a capacity hint; OIDs are gathered by walking the list, so
		// duplicate list items can yield the same OID more than once.
		ArrayList<Object> list = new ArrayList<Object>(_dict.size());
		for (DataEntityReference item : this) {
			if (!item.getIsDataEntityLoaded()) {
				list.add(item.getOid());
			}
		}
		return list.toArray(new Object[0]);
	} 
	/**
	 * Returns the references themselves rather than their OIDs, in list order.
	 */
	public List<DataEntityReference> getNotLoadedTasks()   {
		ArrayList<DataEntityReference> list= new ArrayList<DataEntityReference>();
		for (DataEntityReference item : this) {	
			if (!item.getIsDataEntityLoaded()) {
				list.add(item);
			}
		}
		return list;
	}

	@Override
	public boolean remove(Object o) {
		// An argument that is not a DataEntityReference fails this cast with ClassCastException
		// rather than returning false.
		DataEntityReference item = (DataEntityReference) o;
		if (item == null || item.getOid() == null) {
			return false;
		}
		if (!super.remove(o)) {
			return false;
		}
		// The map must keep pointing at a surviving reference with this OID: if its current value
		// is still in the list it is kept, otherwise the last matching survivor replaces it, and
		// with no survivor the key is dropped. Example: a and b both have OID 7 and the map holds
		// b; removing b leaves a, so the map is repointed to a.
		DataEntityReference other = null;
		for (DataEntityReference ref : this) {
			if (item.getOid().equals(ref.getOid())) {
				if (ref == _dict.get(item.getOid())) {
					return true;
				}
				other = ref;
			}
		}
		if (other == null) {
			_dict.remove(item.getOid());
		} else {
			_dict.put(item.getOid(), other);
		}
		return true;
	}
}
