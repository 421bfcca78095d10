package kd.bos.dataentity;

import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;

/**
 * 操作对象上下文<br>
 * <remarks>用于记录和传递操作过程的变量上下文</remarks>
 * 
 */
public abstract class OperateOption {

	/**
	 * The returned option keys its variables case-insensitively.
	 */
	public static OperateOption create() {
		return new OperateOptionPrivate();
	}

	/**
	 * 合并当前操作对象和指定对象（当前对象优先级高，如果当前对象和指定对象都包含某个键，则以当前对象值为准）
	 * 
	 * @param baseOption 被合并操作对象（也可以理工指定对最初的操作）
	 * @return 合并后的操作对象，如果当前对象和指定对象为同一对象，则直接返回当前对象，否则返回一个新的操作对象
	 */
	public OperateOption merge(OperateOption baseOption) {
		// A merged result is a live view over both options, so later changes to either show
		// through. A null or equal base returns this unchanged.
		if (baseOption == null || this.equals(baseOption)) {
			return this;
		} else {
			return new MergedOperateOption(this, baseOption);
		}
	}

	/**
	 * 拷贝当前对象（执行深拷贝）
	 * 
	 * @return 当前对象的副本
	 */
	public abstract OperateOption copy();

	/**
	 * 将指定对象的值合并到当前对象，合并时，如果当前对象和指定对象都存在某个键，则以当前对象的值为准
	 * 
	 * @param other 被合并的对象
	 * @return 操作选项对象，支持链式调用
	 */
	public abstract OperateOption mergeValue(OperateOption other);

	/**
	 * 获取操作变量集合
	 * 
	 * @return 输出变量键值对集合
	 */
	public abstract Map<String, String> getVariables();

	/**
	 * 尝试获取操作变量值，当变量不存在时，返回false
	 * 
	 * @param name   输出变量名
	 * @param result 输出变量值，如果无法获取，此处结果不变
	 * @return 变量是否存在
	 */
	public abstract boolean tryGetVariableValue(String name, RefObject<String> result);

	/**
	 * 获取操作变量，当变量不存在时，返回指定默认值
	 * 
	 * @param name         输出变量名
	 * @param defaultValue 默认值
	 * @return 返回变量值或者默认值（当变量不存在时）
	 */
	public String getVariableValue(String name, String defaultValue) {
		RefObject<String> result = new RefObject<String>();
		// The default is used only when the name is absent. A present name mapped to null returns
		// null.
		if (!tryGetVariableValue(name, result)) {
			return defaultValue;
		}
		return result.getValue();
	}

	/**
	 * 
	 * 
	 * 获取操作变量，当变量不存在时，抛出异常
	 * 
	 * @param name 输出变量名
	 * @return 返回变量值
	 */
	public String getVariableValue(String name) {
		RefObject<String> result = new RefObject<String>();
		if (!tryGetVariableValue(name, result)) {
			// Throws instead of returning null, so callers can tell a missing variable from a null
			// value.
			throw new ORMDesignException("??????",
					String.format("从额外选项OperateOption中获取变量失败，变量[%s]不存在！", name));
		}
		return result.getValue();
	}

	/**
	 * 当前操作上下文是否包含指定变量
	 * 
	 * @param name 变量名
	 * @return 变量是否存在
	 */
	public abstract boolean containsVariable(String name);

	/**
	 * 设置上下文变量值
	 * 
	 * @param name  变量名
	 * @param value 变量值
	 */
	public abstract void setVariableValue(String name, String value);

	/**
	 * 移除上下文变量
	 * 
	 * @param name 变量名
	 * @return 变量是否移除成功
	 */
	public abstract boolean removeVariable(String name);
}
