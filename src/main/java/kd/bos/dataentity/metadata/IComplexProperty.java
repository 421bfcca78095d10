/*
 * Property whose value is a single nested entity; its default methods load values through
 * setValueFast and gather nested values for walkers.
 */
package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

/**
 * 复杂属性
 */
public interface IComplexProperty extends IDataEntityProperty
{
	/**
	 * 复杂属性的类型
	 */
	IDataEntityType getComplexType();
	
	default void loadValue(Object dataEntity, Object value)
	{
		setValueFast(dataEntity, value);
	}
	
	/**
	 * 获取数据实体类型
	 *
	 * @param dataEntity 数据实体
	 * @return
	 */
	default IDataEntityType getComplexType(Object dataEntity) {
		return getComplexType();
	}
	
	/**
	 * 获取引用的ID属性名
	 */
	public String getRefIdPropName();

	/**
	 * 获取复杂属性后的子类集合
	 *
	 * @param dataEntities
	 * @return
	 */
	default Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> getDataEntityWalkerItems(List<Object> dataEntities) {
		// Always returns one entry, keyed by this property and its declared type rather than the
		// per-entity getComplexType(Object). Null values are skipped, so three entities where one
		// value is null give two items.
		Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> mapItems = new HashMap<>(1);
		List<Object> temp = new ArrayList<>();
		for (Object item : dataEntities) {
			Object value = this.getValue(item);
			if (value != null) {
				temp.add(value);
			}
		}
		mapItems.put(new Tuple<>(this, this.getComplexType()), temp);

		return mapItems;
	}
}
