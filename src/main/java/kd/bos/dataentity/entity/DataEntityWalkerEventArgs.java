/*
 * Walks a graph of data entities type by type, calling the listener once per batch of entities
 * that share a type. The public method checks its arguments, copies the collection into a list and
 * starts from a root property stack node. The private recursive method fires the callback for the
 * current batch, then descends into complex properties, grouped by property and concrete type, and
 * into collection properties, each with the next property stack node. Each batch gets fresh event
 * args whose fields only the walker sets.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

/** 数据实体行遍历事件参数
 */
public final class DataEntityWalkerEventArgs extends EventObject {

	/**
	 * 序列号
	 */
	private static final long serialVersionUID = -1310202937538372735L;

	/**
	 * 表示当前DataEntityWalker所遍历的集合元素的数目
	 */
	private int count;

	/**实体集合<br/>
	 */
	private Iterable<Object> dataEntities;

	/**实体类型<br/>
	 */
	private IDataEntityType dataEntityType;

	/**属性堆栈<br/>
	 */
	private PropertyStockNode propertyStock;

	public DataEntityWalkerEventArgs(Object source) {
		super(source);
	}

	public int getCount() {
		return count;
	}

	private void setCount(int value) {
		count = value;
	}

	public Iterable<Object> getDataEntities() {
		return dataEntities;
	}

	private void setDataEntities(Iterable<Object> value) {
		dataEntities = value;
	}

	/**
	 * The cast assumes dataEntities is a List, which holds for args built by the walker because it
	 * always passes one.
	 */
	public Object[] toArray() {
		return ((List<Object>)dataEntities).toArray();
	}

	public IDataEntityType getDataEntityType() {
		return dataEntityType;
	}

	private void setDataEntityType(IDataEntityType value) {
		dataEntityType = value;
	}

	public PropertyStockNode getPropertyStock() {
		return propertyStock;
	}

	private void setPropertyStock(PropertyStockNode value) {
		propertyStock = value;
	}

	/** 遍历数据实体信息
	 * @param dataEntities
	 * @param dt
	 * @param callback
	 * @param onlyDbProperty
	 */
	public static void DataEntityWalker(Collection<? extends Object> dataEntities, IDataEntityType dt,
			DataEntityWalkerListner callback,boolean onlyDbProperty) {
		if (dataEntities == null) {
			throw new ORMArgInvalidException("??????",
					ResManager.loadKDString("构造搜索器DataEntityWalker失败,构造参数:实体dataEntities不能为空！", "014009000001641", SubSystemType.SL)); 
		}

		if (dt == null) {
			throw new ORMArgInvalidException("??????", ResManager.loadKDString("构造搜索器DataEntityWalker失败,构造参数:实体类型dt不能为空！", "014009000001642", SubSystemType.SL)); 
		}
		if (callback == null) {
			throw new ORMArgInvalidException("??????",ResManager.loadKDString("构造搜索器DataEntityWalker失败,构造参数:回调函数callback不能为空！", "014009000001643", SubSystemType.SL));
		}
		List<Object> list = new ArrayList<Object>();
		// The copy gives the recursive method a List whatever Collection the caller passed.
		list.addAll(dataEntities);

		PropertyStockNode propertyStack = new PropertyStockNode(dt);
		DataEntityWalker(list, dt, callback, propertyStack,onlyDbProperty);
	}

	/** 遍历数据实体信息
	 * @param dataEntities
	 * @param dt
	 * @param callback
	 * @param propertyStack
	 * @param onlyDbProperty
	 */
	private static void DataEntityWalker(List<Object> dataEntities, IDataEntityType dt,
			DataEntityWalkerListner callback, PropertyStockNode propertyStack, boolean onlyDbProperty) {
		// An empty batch ends the branch without a callback, so a type with no instances is never
		// reported.
		if (dataEntities.size() == 0) {
			return;
		}
		// With onlyDbProperty, a type marked db-ignore is skipped along with everything beneath
		// it.
		if (onlyDbProperty && dt.isDbIgnore()) {
			return;
		}
		DataEntityWalkerEventArgs eventArgs = new DataEntityWalkerEventArgs(dataEntities);
		eventArgs.setCount(dataEntities.size());
		eventArgs.setDataEntities(dataEntities);
		eventArgs.setDataEntityType(dt);
		eventArgs.setPropertyStock(propertyStack);
		
		DataEntityWalkerEventArgs e=eventArgs;
		// Each batch is reported before its child batches, giving a pre-order, depth-first visit.
		callback.callback(e);

		for (IComplexProperty cpx: dt.getProperties().getComplexProperties(onlyDbProperty)) {
			// The complex property splits the batch into groups keyed by property and concrete
			// type, so each group recurses with its own type.
			Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> mapTemps = cpx.getDataEntityWalkerItems(dataEntities);

			for (Map.Entry<Tuple<IComplexProperty, IDataEntityType>, List<Object>> tempEntry : mapTemps.entrySet()) {
				DataEntityWalker(tempEntry.getValue(), tempEntry.getKey().item2, callback,
						propertyStack.CreateNextNode(tempEntry.getKey().item1, tempEntry.getKey().item2), onlyDbProperty);
			}
		}

		for (ICollectionProperty colp : dt.getProperties().getCollectionProperties(onlyDbProperty)) {
			// Children of every parent in the batch are merged, so one callback covers all rows of
			// this collection property; two parents with 2 and 3 rows give one batch of 5.
			List<Object> temp = new ArrayList<Object>();
			for (Object item : dataEntities) {
				// getValue must return a Collection for every item, or this cast fails.
				temp.addAll((Collection<Object>) ((Collection<?>) colp.getValue(item)));
			}
			DataEntityWalker(temp, colp.getItemType(), callback, propertyStack.CreateNextNode(colp), onlyDbProperty);
		}
	}
}
