/*
 * Layers two OperateOption objects into one view in which the current option overrides the base.
 * Reads consult the current option first and fall back to the base. Every write and removal goes
 * only to the current option, so the base is never changed through this class. getVariables builds
 * a fresh case-insensitive snapshot of both.
 */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.exception.ORMBusinessException;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 操作选项对象合并的结果
 * 
 */
final class MergedOperateOption extends OperateOption implements Serializable {

  private static final long serialVersionUID = -1133347187323956646L;
  private final OperateOption _currentOption;
  private final OperateOption _baseOption;

  /**
   * 构造函数
   * 
   * @param currentOption
   *            当前对象，优先级高
   * @param baseOption
   *            基准（被合并）对象，优先级低
   */
  public MergedOperateOption(OperateOption currentOption, OperateOption baseOption) {
    this._currentOption = currentOption;
    this._baseOption = baseOption;
  }

  /**
   * 合并结果不支持拷贝，调用时抛出异常
   * 
   * @return 不返回
   */
  @Override
  public OperateOption copy() {
    throw new ORMBusinessException("??????", "当前对象不支持Copy操作");
  }

  /**
   * 将指定对象的值合并到当前对象，合并时，如果当前对象和指定对象都存在某个键，则以当前对象的值为准
   * 
   * @param other
   *            被合并的对象
   * @return 操作选项对象，支持链式调用
   */
  @Override
  public OperateOption mergeValue(OperateOption other) {
    Map<String, String> otherVariables = other.getVariables();
    for (Map.Entry<String, String> item : otherVariables.entrySet()) {
      // containsVariable checks both layers, so a key already present in the base also blocks the
      // other option's value; accepted values land in the current option.
      if (!this.containsVariable(item.getKey())) {
        this._currentOption.setVariableValue(item.getKey(), item.getValue());
      }
    }
    return this;
  }

  /**
   * 获取当前对象中的所有变量值，这些值已完成合并
   * 
   * @return 输出变量键值对集合
   */
  @Override
  public Map<String, String> getVariables() {
    Map<String, String> currentVariables = this._currentOption.getVariables();
    Map<String, String> baseVariables = this._baseOption.getVariables();
    // Copying the current map first and then adding only the missing base keys gives the current
    // option priority; keys that differ only in case are the same key, so current Name=a and base
    // NAME=b yield one entry with value a.
    Map<String, String> allVariables = new CaseInsensitiveMap<String, String>(currentVariables);
    for (Map.Entry<String, String> item : baseVariables.entrySet()) {
      if (!allVariables.containsKey(item.getKey())) {
        allVariables.put(item.getKey(), item.getValue());
      }
    }
    return allVariables;
  }

  /**
   * 尝试获取操作变量值，当变量不存在时，返回false
   * 
   * @param name
   *            输出变量名
   * @param result
   *            输出变量值，如果无法获取，此处结果不变
   * @return 变量是否存在
   */
  @Override
  public boolean tryGetVariableValue(String name, RefObject<String> result) {
    if (!this._currentOption.tryGetVariableValue(name, result)) {
      // The base is consulted only when the current option lacks the name, so result is written by
      // at most one layer.
      return this._baseOption.tryGetVariableValue(name, result);
    }
    return true;
  }

  /**
   * 当前操作上下文是否包含指定变量
   * 
   * @param name
   *            变量名
   * @return 变量是否存在
   */
  @Override
  public boolean containsVariable(String name) {
    return this._currentOption.containsVariable(name) || this._baseOption.containsVariable(name);
  }

  /**
   * 设置上下文变量值
   * 
   * @param name
   *            变量名
   * @param value
   *            变量值
   */
  @Override
  public void setVariableValue(String name, String value) {
    this._currentOption.setVariableValue(name, value);
  }

  /**
   * 移除上下文变量
   * 
   * @param name
   *            变量名
   * @return 变量是否移除成功
   */
  @Override
  public boolean removeVariable(String name) {
    // Removal touches only the current option, so a same-named base variable becomes visible again
    // afterwards.
    return this._currentOption.removeVariable(name);
  }

}
