/*
 * Stores operation variables in one case-insensitive string map and serves as the concrete
 * OperateOption that create returns. Lookup, set and remove all go through that map. copy and
 * getVariables hand out new maps, so changes to those maps do not reach this instance's entries.
 */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * OperateOption类的内部实现类
 * 
 */
final class OperateOptionPrivate extends OperateOption implements Serializable {

  private static final long serialVersionUID = 5558050844530843356L;
  /**
   * Keys are matched ignoring case, so setting Code and then code overwrites the one entry.
   */
  private Map<String, String> dict = new CaseInsensitiveMap<String, String>();

  /**
   * 构造函数
   * 
   */
  public OperateOptionPrivate() {
  }

  /**
   * 拷贝当前对象（执行深拷贝）
   * 
   * @return 当前对象的副本
   */
  @Override
  public OperateOption copy() {
    OperateOptionPrivate option = new OperateOptionPrivate();
    option.dict.putAll(this.dict);
    return option;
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
      // Existing keys win over the other option's values: with this holding a=1 and other holding
      // A=2 and b=3, the result is a=1, b=3.
      if (!this.dict.containsKey(item.getKey())) {
        this.dict.put(item.getKey(), item.getValue());
      }
    }
    return this;
  }

  /**
   * 获取操作变量字典
   * 
   * @return 输出变量字典
   */
  @Override
  public Map<String, String> getVariables() {
    return new CaseInsensitiveMap<String, String>(this.dict);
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
    // A blank name is reported as absent without touching the map or result.
    if (StringUtils.isBlank(name)) {
      return false;
    }
    // Checking containsKey rather than testing get for null means a variable stored with a null
    // value still counts as present.
    if (this.dict.containsKey(name)) {
      String value = this.dict.get(name);
      result.setValue(value);
      return true;
    }
    return false;
  }

  /**
   * 
   * 当前操作上下文是否包含指定变量
   * 
   * @param name
   *            变量名
   * @return 变量是否存在
   */
  @Override
  public boolean containsVariable(String name) {
    return this.dict.containsKey(name);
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
    if (StringUtils.isBlank(name)) {
      throw new ORMArgInvalidException("??????", "设置额外选项OperateOption的变量失败，变量名不能为空！");
    }
    this.dict.put(name, value);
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
    // Blank or absent names return false, so the result tells whether an entry was actually
    // removed.
    if (StringUtils.isBlank(name) || !this.dict.containsKey(name)) {
      return false;
    }
    this.dict.remove(name);
    return true;
  }

}
