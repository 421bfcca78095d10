/*
 * Static helpers for ORM data entities. Several simply delegate to other classes: type lookup,
 * entity walking, list syncing and deep cloning. The rest read a primary key, make a dynamic type
 * unmodifiable through reflection, and compare or hash iterables element by element. No state is
 * kept between calls.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.IListSyncFunction;
import kd.bos.dataentity.ListSync;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityWalkerEventArgs;
import kd.bos.dataentity.entity.DataEntityWalkerListner;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

/**
 * ORM工具集。
 *
 */
public final class OrmUtils {
	
	/**
	 * 获取和给定值类型对应的实体类型。
	 * 
	 * @param t 对应的值类型。
	 * @return 对应实体类型。
	 */
	public static IDataEntityType getDataEntityType(Class<?> t) {
		return DataEntityType.getDataEntityType(t);
	}
	
	/**
	 * 通过反射调用setUnmodifiable(true)，将动态对象类型设置为不可更改；调用失败时忽略。
	 * @param dt 动态对象类型。
	 */
	public static void makeUnmodifiable(DynamicObjectType dt) {
		// getDeclaredMethod finds only a method declared on the runtime class itself, not one it
		// inherits. setAccessible allows a non-public method to be invoked. Every caught failure
		// is swallowed, so the caller cannot tell whether the type actually became unmodifiable.
		try {
			Method method = dt.getClass().getDeclaredMethod("setUnmodifiable", boolean.class);
			method.setAccessible(true);
			method.invoke(dt, true);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
		}
	}
	
	/**
	 * 遍历数据实体集合，并调用给定的回调函数。
	 * @param dataEntities 需要遍历的实体集合。
	 * @param dt 实体集合中实体的类型。
	 * @param callback 对每一个实体进行处理
	 * @param onlyDbProperty 是否只处理数据库属性字段。
	 */
	public static void DataEntityWalker(Collection<? extends Object> dataEntities, IDataEntityType dt,  DataEntityWalkerListner callback, boolean onlyDbProperty)
	{
		DataEntityWalkerEventArgs.DataEntityWalker(dataEntities, dt, callback, onlyDbProperty);
	}
	
	/**
	 * 同步源集合的修改到目标集合。
	 * @param sourceList 源集合。
	 * @param targetList 目标集合。
	 * @param syncFunction 同步处理函数。
	 * @param callUpdateFuncWhenCreated 在目标列表中新增元素以后是否调用更新函数。
	 */
	public static <SourceT, TargetT> void sync(List<SourceT> sourceList, List<TargetT> targetList, IListSyncFunction<SourceT, TargetT> syncFunction, boolean callUpdateFuncWhenCreated)
	{
		ListSync.Sync(sourceList, targetList, syncFunction, callUpdateFuncWhenCreated);
	}
	
	/**
	 * 对实体进行深度克隆。
	 * @param dataEntity 待克隆的数据实体。
	 * @param onlyDbProperty 是否只克隆设置了DbField=true的动态属性。
	 * @param clearPrimaryKeyValue 是否需要清空克隆对象上的主键。
	 * @return 深度克隆后的新数据实体对象。
	 */
	public static Object clone(IDataEntityBase dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue)
	{
		// A new CloneUtils is built for each call to carry the two flags.
		return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity);
	}
	
	/**
	 * 按给定的实体类型克隆动态对象。
	 * @param dataEntity 需要克隆的动态对象，如果为null，则返回null。
	 * @param dt 动态对象类型
	 * @param onlyDbProperty 是否只克隆设置了DbField=true的动态属性。
	 * @param clearPrimaryKeyValue 是否需要清空克隆对象上的主键。
	 * @return 深度克隆后的新数据实体对象。
	 */
	public static Object clone(Object dataEntity, IDataEntityType dt, boolean onlyDbProperty, boolean clearPrimaryKeyValue)
	{
		// The null entity is checked before dt, so clone(null, null, false, false) returns null
		// instead of throwing.
		if (dataEntity == null)
			return null;
		if (dt == null)
			throw new IllegalArgumentException("dt");
		return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dt, dataEntity);
	}
	
	/**
	 * 获取动态对象的主键值。
	 * @param dataEntity 需要获取主键值的动态对象。
	 * @param throwOnError 实体为null或没有主键时，是否抛出异常，否则返回null值。
	 * @return 动态对象主键值。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getPrimaryKeyValue(IDataEntityBase dataEntity, boolean throwOnError) {
		// A null entity either throws or yields null, depending on throwOnError. This follows the
		// same rule as a type without a primary key below.
		if (dataEntity == null) {
			if(throwOnError) {
				throw new IllegalArgumentException("dataEntity");
			} else {
				return null;
			}
		}
		
        // The key property comes from the entity's own type, not from any type the caller
        // supplies.
        ISimpleProperty pk = dataEntity.getDataEntityType().getPrimaryKey();
        if (pk == null) {
        	if (throwOnError) {
                throw new OrmException(
                		"OrmUtil.GetPrimaryKeyValue",
                    MessageFormat.format(ResManager.loadKDString("实体类型{0}没有定义主键，无法获取。",
                            "014009000001732", SubSystemType.SL), dataEntity.getDataEntityType().getName()));
        	} else {
                return null;
        	}
        }

        // The cast is unchecked, so a mismatched T fails with ClassCastException where the caller
        // assigns the result, not here.
        return (T)pk.getValue(dataEntity);
	}
	
	/**
	 * 获取列表的hash code，逐一对每个元素求hash code，并异或返回。
	 * @param list 获取Hash的列表。
	 * @return hashcode。
	 */
	public static <T> int getListHashCode(Iterable<T> list) {
    	// XOR makes the result independent of element order, and equal elements cancel. For
    	// example, a list holding the same string twice hashes to 0, the same as an empty or null
    	// list. A null element throws NullPointerException at t.hashCode().
    	int h = 0;
    	if(list == null) {
    		return h;
    	}
    	
    	for (T t : list) {
    		h ^= t.hashCode();
		}
    	
    	return h;
	}
	
	/**
	 * 比较两个集合中每个值是否相等。
     * </p>两个集合如果一个值为null，另一个不为null，或元素个数不同，或其任一对应值不相同，则返回false；其它情况(含两个均为null)返回true。
     * @param x 待比较的值集合1。
     * @param y 待比较的值集合2。
     * @return 两个集合是否相等。
     */
	public static <T> boolean getListEquals(Iterable<T> x, Iterable<T> y) {
		// If both are null the result is true. If only one is null the result is false.
		if(x == null || y == null) {
			if(x == null && y == null) {
				return true;
			} else {
				return false;
			}
		}
		
		Iterator<T> xi = x.iterator();
		Iterator<T> yi = y.iterator();

		// Both iterators advance in step, so elements are compared by position. If y runs out
		// first, the result is false.
		while(xi.hasNext()) {
			if(yi.hasNext() == false) {
				return false;
			}
			// equals is called on x's element, so a null element in x throws NullPointerException,
			// while a null element in y just compares unequal.
			if(xi.next().equals(yi.next()) == false) {
				return false;
			}
		}
		
		// Once x is exhausted, y must be exhausted too. For example, x = [1, 2] and y = [1, 2, 3]
		// return false here.
		return yi.hasNext() == false;
	}
}
